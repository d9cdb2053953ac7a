// Stand-in for the IDE's instrumented-test model AndroidTestStep: one step (by index and name) of a test case.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

class AndroidTestStep(
  val id: String,
  val index: Int,
  val name: String,
  var result: AndroidTestCaseResult,
  val additionalTestArtifacts: MutableMap<String, String> = mutableMapOf(),
)
