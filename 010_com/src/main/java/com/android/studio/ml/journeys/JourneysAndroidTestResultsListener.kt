/*
 * Passes step-level events from one instrumented test run to the journeys editor model, where each
 * step stands for one prompt of the open file. Each callback first keeps only test cases whose
 * method name equals the file's name. It then checks that the step's index points to a prompt in
 * the model's action list whose raw text equals the step's name. Only after both checks does it
 * call the model with that index. Finished steps also carry artifacts parsed from the step's
 * additional test artifacts and a status mapped from the run result.
 */
package com.android.studio.ml.journeys

import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCaseResult
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestStep
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile

class JourneysAndroidTestResultsListener(
  private val file: VirtualFile,
  private val model: JourneysEditorViewModel
) : AndroidTestResultListener {

  /**
   * Only SCHEDULED and IN_PROGRESS change the model here; any other result at start is only
   * logged, and the step stays as it was.
   */
  override fun onTestStepStarted(device: AndroidDevice, testCase: AndroidTestCase, testStep: AndroidTestStep) {
    if (!isApplicableTestCase(testCase)) return

    if (!validateTestStep(testStep)) return

    when (testStep.result) {
      AndroidTestCaseResult.SCHEDULED -> {
        model.onTestScheduled(testStep.index)
      }

      AndroidTestCaseResult.IN_PROGRESS -> {
        model.onTestStarted(testStep.index)
      }

      else -> {
        Logger.getInstance(JourneysAndroidTestResultsListener::class.java).warn("Unexpected test step result: ${testStep.result}")
      }
    }
  }

  /**
   * The finish path does not filter by result, so every mapped status, even SCHEDULED or LOADING,
   * is passed to the model.
   */
  override fun onTestStepFinished(device: AndroidDevice, testCase: AndroidTestCase, testStep: AndroidTestStep) {
    if (!isApplicableTestCase(testCase)) return

    if (!validateTestStep(testStep)) return

    val artifacts = JourneyActionArtifacts.parseFromAdditionalTestArtifacts(testStep.additionalTestArtifacts)
    model.onTestFinished(testStep.index, toTestStatus(testStep.result), artifacts)
  }

  /**
   * VirtualFile.name keeps the extension, so the test method must be named with the full file
   * name.
   */
  private fun isApplicableTestCase(testCase: AndroidTestCase): Boolean {
    return testCase.methodName == file.name
  }

  private fun validateTestStep(testStep: AndroidTestStep): Boolean {
    // getOrNull turns a negative or too large index into null, so such a step is dropped with a
    // warning and nothing is thrown.
    val prompt = model.actionValueList.value.getOrNull(testStep.index)
    if (prompt == null) {
      Logger.getInstance(JourneysAndroidTestResultsListener::class.java).warn("No prompt found at index: ${testStep.index}")
      return false
    }

    // Each test step's name is the raw prompt string.
    if (prompt.rawPrompt != testStep.name) {
      Logger.getInstance(JourneysAndroidTestResultsListener::class.java).warn("Prompt at index ${testStep.index} does not match test step name")
      return false
    }

    return true
  }

  /**
   * Used as an expression over the enum with no else branch, so Kotlin requires a branch for each
   * constant, and adding a result constant will not compile until it is mapped.
   */
  private fun toTestStatus(result: AndroidTestCaseResult): TestStatus =
    when (result) {
      AndroidTestCaseResult.SCHEDULED -> TestStatus.SCHEDULED
      AndroidTestCaseResult.IN_PROGRESS -> TestStatus.LOADING
      AndroidTestCaseResult.PASSED -> TestStatus.PASSED
      AndroidTestCaseResult.FAILED -> TestStatus.FAILED
      AndroidTestCaseResult.SKIPPED -> TestStatus.SKIPPED
      AndroidTestCaseResult.CANCELLED -> TestStatus.CANCELLED
    }
}
