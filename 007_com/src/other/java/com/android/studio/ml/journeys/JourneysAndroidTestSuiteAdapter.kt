/*
 * Forwards instrumented test events to a JourneysEditorViewModel. Only test cases whose class name
 * equals the journey file's base name are forwarded, and events for any other class are ignored. A
 * start event passes the method name. A finish event also passes a status mapped from the test
 * result and the action artifacts parsed from the case's additional test artifacts.
 */
package com.android.studio.ml.journeys

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.intellij.openapi.vfs.VirtualFile

@StabilityInferred(parameters = 0)
class JourneysAndroidTestSuiteAdapter(
  private val file: VirtualFile,
  private val model: JourneysEditorViewModel,
) : AndroidTestResultListener {
  override fun onTestCaseStarted(
    device: AndroidDevice,
    testSuite: AndroidTestSuite,
    testCase: AndroidTestCase,
  ) {
    if (!isApplicableTestCase(testCase)) {
      return
    }
    model.onTestStarted(testCase.methodName)
  }

  override fun onTestCaseFinished(
    device: AndroidDevice,
    testSuite: AndroidTestSuite,
    testCase: AndroidTestCase,
  ) {
    if (!isApplicableTestCase(testCase)) {
      return
    }
    val artifacts =
      JourneyActionArtifacts.parseFromAdditionalTestArtifacts(testCase.additionalTestArtifacts)
    model.onTestFinished(testCase.methodName, testCase.result.toTestStatus(), artifacts)
  }

  private fun isApplicableTestCase(testCase: AndroidTestCase): Boolean {
    // Example: for Login.xml, only test cases whose className is exactly "Login" match.
    return testCase.className == file.nameWithoutExtension
  }

  /**
   * The when is exhaustive over the enum, so adding a result constant breaks compilation here
   * until it is mapped.
   */
  private fun AndroidTestCaseResult.toTestStatus(): TestStatus {
    return when (this) {
      AndroidTestCaseResult.PASSED -> TestStatus.PASSED
      AndroidTestCaseResult.FAILED -> TestStatus.FAILED
      AndroidTestCaseResult.SKIPPED -> TestStatus.SKIPPED
      // A test that is still running is shown as LOADING in the model.
      AndroidTestCaseResult.IN_PROGRESS -> TestStatus.LOADING
      AndroidTestCaseResult.CANCELLED -> TestStatus.CANCELLED
      AndroidTestCaseResult.SCHEDULED -> TestStatus.SCHEDULED
    }
  }
}
