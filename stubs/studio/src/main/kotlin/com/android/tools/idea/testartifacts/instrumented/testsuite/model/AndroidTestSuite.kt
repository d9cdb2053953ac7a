// Stand-in for the IDE's instrumented-test model AndroidTestSuite: a suite run from a run configuration.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

import com.intellij.execution.configurations.RunConfiguration

class AndroidTestSuite(
  val id: String,
  val name: String,
  var testCaseCount: Int,
  var result: AndroidTestSuiteResult? = null,
  val runConfiguration: RunConfiguration? = null,
)
