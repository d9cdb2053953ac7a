/*
 * Filters test-run events down to Journey suites and forwards engine errors and suite outcomes to
 * the tracker. Whether a suite counts as a Journey is decided by the single applicable run-token
 * extension, looked up once on first use. If zero or several extensions apply, no event is ever
 * reported.
 */
package com.android.studio.ml.journeys.metrics

import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidDevice
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestCase
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuite
import com.intellij.openapi.project.Project

/**
 * A listener that receive the diagnostic events while running a Journey test and report it to
 * usage tracker.
 */
class JourneysTestResultMetricsListener(
  private val journeysTracker: JourneysTracker,
  private val project: Project
) : AndroidTestResultListener {

  /**
   * Resolved on the first event, not at construction. singleOrNull yields null when no extension
   * applies or more than one does.
   */
  private val journeysRunToken: JourneysRunToken<AndroidProjectSystem>? by lazy {
    val projectSystem = project.getProjectSystem()
    JourneysRunToken.EP_NAME.extensionList
      .filter { it.isApplicable(projectSystem) }
      .singleOrNull()
  }

  override fun onTestCaseFinished(
    device: AndroidDevice,
    testSuite: AndroidTestSuite,
    testCase: AndroidTestCase
  ) {
    if (!isJourneyTestSuite(testSuite)) {
      return
    }
    // A case with no stack trace has no engine error to parse.
    if (testCase.errorStackTrace.isEmpty()) {
      return
    }

    // When the parser finds no reason, nothing is logged for this case.
    val reason = JourneyEngineErrorParser.tryToParseReasonFromEngineException(
      testCase.errorStackTrace) ?: return

    journeysTracker.trackJourneyError(reason)
  }

  override fun onTestSuiteFinished(
    device: AndroidDevice,
    testSuite: AndroidTestSuite
  ) {
    if (!isJourneyTestSuite(testSuite)) {
      return
    }
    // A null suite result is recorded by the tracker as UNKNOWN.
    journeysTracker.trackJourneyFinished(testSuite.result)
  }

  private fun isJourneyTestSuite(testSuite: AndroidTestSuite): Boolean {
    // A suite without a run configuration is never treated as a Journey.
    val configuration = testSuite.runConfiguration ?: return false
    return journeysRunToken?.isRunConfigurationForJourney(configuration) ?: false
  }
}
