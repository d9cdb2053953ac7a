/*
 * Builds usage events for Journey runs and logs them through UsageTracker, one event per call.
 * Suite results map one-to-one onto the metrics TestResult enum. Engine error reasons are matched
 * as exact strings, and any unlisted reason is recorded as UNKNOWN_ERROR.
 */
package com.android.studio.ml.journeys.metrics

import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.AndroidTestSuiteResult
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.JourneyEngineErrorEvent
import com.google.wireless.android.sdk.stats.JourneyFinishedEvent.TestResult

class JourneysTracker {
  fun trackJourneyFinished(testSuiteResult: AndroidTestSuiteResult?) {
    // The kind is set to the finished-event kind, matching the finished-event payload filled in
    // below.
    val builder = AndroidStudioEvent.newBuilder().setKind(AndroidStudioEvent.EventKind.JOURNEY_FINISHED_EVENT)
    // A null suite result falls back to TestResult.UNKNOWN.
    builder.journeyFinishedEventBuilder.setTestResult(
      testSuiteResult?.mapToMetricsType() ?: TestResult.UNKNOWN
    )
    UsageTracker.log(builder)
  }

  fun trackJourneyError(reason: String) {
    val builder = AndroidStudioEvent.newBuilder().setKind(AndroidStudioEvent.EventKind.JOURNEY_ENGINE_ERROR_EVENT)
    builder.journeyEngineErrorEventBuilder.setErrorType(reason.mapErrorType())
    UsageTracker.log(builder)
  }

  private fun AndroidTestSuiteResult.mapToMetricsType(): TestResult {
    // This when has no else branch, so a new AndroidTestSuiteResult value stops this from
    // compiling until it is mapped.
    return when (this) {
      AndroidTestSuiteResult.PASSED -> TestResult.PASSED
      AndroidTestSuiteResult.FAILED -> TestResult.FAILED
      // The metrics enum spells this value CANCELED, with one L.
      AndroidTestSuiteResult.CANCELLED -> TestResult.CANCELED
      AndroidTestSuiteResult.ABORTED -> TestResult.ABORTED
    }
  }

  private fun String.mapErrorType(): JourneyEngineErrorEvent.ErrorType {
    // Matching is exact and case-sensitive. For example, "adb_install_failed" or
    // "ADB_INSTALL_FAILED " with a trailing space falls to else and becomes UNKNOWN_ERROR, the
    // same as "UNKNOWN_FAILURE".
    return when (this) {
      "ROBO_PORT_EXTRACTION_FAILED" -> JourneyEngineErrorEvent.ErrorType.ROBO_PORT_EXTRACTION_FAILED
      "AUTHENTICATION_FAILED" -> JourneyEngineErrorEvent.ErrorType.AUTHENTICATION_FAILED
      "INSTRUMENTATION_FAILED" -> JourneyEngineErrorEvent.ErrorType.INSTRUMENTATION_FAILED
      "JOURNEY_READ_FAILED" -> JourneyEngineErrorEvent.ErrorType.JOURNEY_READ_FAILED
      "ADB_FORWARDING_FAILED" -> JourneyEngineErrorEvent.ErrorType.ADB_FORWARDING_FAILED
      "ADB_INSTALL_FAILED" -> JourneyEngineErrorEvent.ErrorType.ADB_INSTALL_FAILED
      "UNKNOWN_FAILURE" -> JourneyEngineErrorEvent.ErrorType.UNKNOWN_ERROR
      else -> JourneyEngineErrorEvent.ErrorType.UNKNOWN_ERROR
    }
  }
}
