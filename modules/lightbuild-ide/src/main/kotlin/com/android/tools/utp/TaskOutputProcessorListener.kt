package com.android.tools.utp

/**
 * Told the results a test task reports for one device (see [TaskOutputProcessor]): each test case as it starts and
 * ends, then the end of the run.
 */
interface TaskOutputProcessorListener {
  fun onTestCaseStarted(className: String, methodName: String)

  fun onTestCaseFinished(className: String, methodName: String, passed: Boolean, stackTrace: String)

  fun onTestRunFinished()
}
