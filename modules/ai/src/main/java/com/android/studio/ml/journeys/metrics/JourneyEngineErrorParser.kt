package com.android.studio.ml.journeys.metrics

/** Reads the reason (`ADB_INSTALL_FAILED`, `UNKNOWN_FAILURE`, ...) that a journey engine's exception names. */
object JourneyEngineErrorParser {
  private val reason = Regex("\\b[A-Z]+(?:_[A-Z]+)*_FAIL(?:ED|URE)\\b")

  fun tryToParseReasonFromEngineException(stackTrace: String): String? = reason.find(stackTrace)?.value
}
