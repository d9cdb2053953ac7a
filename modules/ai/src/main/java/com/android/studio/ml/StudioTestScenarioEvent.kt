package com.android.studio.ml

/** A usage event reported to [MetricsReporter]; the reporters log it as it is. */
interface StudioTestScenarioEvent {
  /** Test scenarios were asked for a class of [codeSize] characters. */
  data class TestScenarioRequest(
    val codeSize: Int,
    val destinationRootLanguage: com.android.tools.idea.studiobot.MimeType,
    val newFileLanguage: com.android.tools.idea.studiobot.MimeType,
  ) : StudioTestScenarioEvent

  /** The model's scenarios became test methods, in a new or an existing test file. */
  data class TestScenarioResult(
    val wrongResponseCount: Int,
    val type: GenerationType,
    val scenariosCount: Int,
    val editDistanceAccepted: Int,
  ) : StudioTestScenarioEvent

  enum class GenerationType { NEW_FILE, EXISTING_FILE }
}
