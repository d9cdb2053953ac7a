// Stand-in for the IDE's instrumented-test model AndroidTestCase: one test method's run, with its artifacts.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

class AndroidTestCase(
  val id: String,
  val methodName: String,
  val className: String,
  var result: AndroidTestCaseResult,
  var errorStackTrace: String = "",
  val additionalTestArtifacts: MutableMap<String, String> = mutableMapOf(),
)
