/*
 * Adapts one device's test events, from a test task's output, into AndroidTestResultListener calls
 * for a single suite. A start creates an in-progress case keyed as class#method. A finish looks
 * that case up, sets its result and trace, and may fail the suite, and the run's end settles the
 * suite's result.
 */
package com.android.tools.idea.projectsystem.lightbuild.adapters

import com.android.ddmlib.IDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuiteResult
import com.android.tools.utp.TaskOutputProcessorListener

/** Turns the test results a Lightbuild test task reports for [device] into the test suite [listener] shows. */
class LightbuildGradleTestResultAdapter(
  device: IDevice,
  suiteName: String,
  private val listener: AndroidTestResultListener,
) : TaskOutputProcessorListener {
  private val androidDevice = AndroidDevice(device.serialNumber, device.serialNumber)
  private val suite = AndroidTestSuite(device.serialNumber, suiteName, 0, null)
  /**
   * Cases started and not yet finished, keyed by "className#methodName", the same id the case
   * carries.
   */
  private val running = HashMap<String, AndroidTestCase>()

  override fun onTestCaseStarted(className: String, methodName: String) {
    val case = AndroidTestCase("$className#$methodName", methodName, className, AndroidTestCaseResult.IN_PROGRESS)
    running[case.id] = case
    suite.testCaseCount++
    listener.onTestCaseStarted(androidDevice, suite, case)
  }

  override fun onTestCaseFinished(className: String, methodName: String, passed: Boolean, stackTrace: String) {
    // A finish with no matching start is dropped.
    val case = running.remove("$className#$methodName") ?: return
    case.result = if (passed) AndroidTestCaseResult.PASSED else AndroidTestCaseResult.FAILED
    case.errorStackTrace = stackTrace
    // One failure marks the whole suite failed, and a later pass does not undo it.
    if (!passed) suite.result = AndroidTestSuiteResult.FAILED
    listener.onTestCaseFinished(androidDevice, suite, case)
  }

  override fun onTestRunFinished() {
    // Passed only if no case failed: a run with no cases at all also ends PASSED.
    if (suite.result == null) suite.result = AndroidTestSuiteResult.PASSED
    listener.onTestSuiteFinished(androidDevice, suite)
  }
}
