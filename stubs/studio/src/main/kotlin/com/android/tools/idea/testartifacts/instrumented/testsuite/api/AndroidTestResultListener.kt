// Stand-in for the IDE's AndroidTestResultListener: told of an instrumented test run's suites, cases and steps on a
// device (topic AndroidTestSuiteView.ANDROID_TEST_SUITE_TOPIC).
package com.android.tools.idea.testartifacts.instrumented.testsuite.api

import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite

/**
 * Callbacks for a device's test cases, steps and finished suites; each does nothing unless
 * overridden.
 */
interface AndroidTestResultListener {
  fun onTestCaseStarted(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase) {}

  fun onTestCaseFinished(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase) {}

  fun onTestStepStarted(device: AndroidDevice, testCase: AndroidTestCase, testStep: AndroidTestStep) {}

  fun onTestStepFinished(device: AndroidDevice, testCase: AndroidTestCase, testStep: AndroidTestStep) {}

  fun onTestSuiteFinished(device: AndroidDevice, testSuite: AndroidTestSuite) {}
}
