// Stand-in for the IDE's AndroidTestSuiteView: the instrumented test results view; here a console that the run's
// output is printed to, with a line for each test case's result and each device's summary, and the topic its runs'
// events are published on.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

class AndroidTestSuiteView(project: Project, private val console: ConsoleViewImpl = ConsoleViewImpl(project, true)) :
  ConsoleView by console, AndroidTestResultListener {
  /** All that the view shows. */
  val text: String get() = console.text

  override fun onTestCaseFinished(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase) {
    val failed = testCase.result == AndroidTestCaseResult.FAILED
    print("${testCase.result} ${testCase.className}.${testCase.methodName} on ${device.deviceName}\n" +
            (if (failed && testCase.errorStackTrace.isNotEmpty()) testCase.errorStackTrace + "\n" else ""),
          if (failed) ConsoleViewContentType.ERROR_OUTPUT else ConsoleViewContentType.NORMAL_OUTPUT)
  }

  override fun onTestSuiteFinished(device: AndroidDevice, testSuite: AndroidTestSuite) =
    print("${testSuite.name} on ${device.deviceName}: ${testSuite.result} (${testSuite.testCaseCount} tests)\n", ConsoleViewContentType.NORMAL_OUTPUT)

  companion object {
    @JvmField
    val ANDROID_TEST_SUITE_TOPIC: Topic<AndroidTestResultListener> =
      Topic("Android test suite results", AndroidTestResultListener::class.java)
  }
}
