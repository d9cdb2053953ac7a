/*
 * Follows test cases instead of steps. A case belongs to the open file when its class name equals
 * the file name without extension. The model is keyed by the case's method name rather than by a
 * step index. There is no prompt check and no scheduled event: start only marks the method as
 * started, and finish parses the case's additional artifacts and sends the mapped status.
 */
package com.android.studio.ml.journeys

import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.intellij.openapi.vfs.VirtualFile

class LegacyJourneysAndroidTestResultsListener(
  private val file: VirtualFile,
  private val model: JourneysEditorViewModel
) : AndroidTestResultListener {

  override fun onTestCaseStarted(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase) {
    if (!isApplicableTestCase(testCase)) return
    model.onTestStarted(testCase.methodName)
  }

  override fun onTestCaseFinished(device: AndroidDevice, testSuite: AndroidTestSuite, testCase: AndroidTestCase) {
    if (!isApplicableTestCase(testCase)) return
    val artifacts = JourneyActionArtifacts.parseFromAdditionalTestArtifacts(testCase.additionalTestArtifacts)
    model.onTestFinished(testCase.methodName, toTestStatus(testCase.result), artifacts)
  }

  private fun isApplicableTestCase(testCase: AndroidTestCase): Boolean {
    // For example, a file "Checkout.xml" matches className "Checkout" but not "Checkout.xml", so
    // the name must match exactly with no extension.
    return testCase.className == file.nameWithoutExtension
  }

  /**
   * Gives the same mapping as the step listener; IN_PROGRESS becomes LOADING.
   */
  private fun toTestStatus(result: AndroidTestCaseResult): TestStatus =
    when (result) {
      AndroidTestCaseResult.PASSED -> TestStatus.PASSED
      AndroidTestCaseResult.FAILED -> TestStatus.FAILED
      AndroidTestCaseResult.SKIPPED -> TestStatus.SKIPPED
      AndroidTestCaseResult.IN_PROGRESS -> TestStatus.LOADING
      AndroidTestCaseResult.CANCELLED -> TestStatus.CANCELLED
      AndroidTestCaseResult.SCHEDULED -> TestStatus.SCHEDULED
    }
}
