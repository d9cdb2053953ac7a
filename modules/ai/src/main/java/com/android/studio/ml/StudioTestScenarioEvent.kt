package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** A usage event reported to [MetricsReporter]; the reporters log it as it is. */
sealed interface StudioTestScenarioEvent {
  /** Test scenarios were asked for a class of [codeSize] characters. */
  data class TestScenarioRequest(
    val codeSize: Int,
    val destinationRootLanguage: MimeType,
    val newFileLanguage: MimeType,
  ) : StudioTestScenarioEvent {
    /** The names the analytics message gives the fields. */
    val contextLength get() = codeSize
    val targetFileLanguage get() = destinationRootLanguage
    val testFileLanguage get() = newFileLanguage
  }

  /** The model's scenarios became test methods, in a new or an existing test file. */
  data class TestScenarioResult(
    val wrongResponseCount: Int,
    val type: GenerationType,
    val scenariosCount: Int,
    val editDistanceAccepted: Int,
  ) : StudioTestScenarioEvent {
    /** The names the analytics message gives the fields. */
    val misformattedResponseCount get() = wrongResponseCount
    val generationType get() = type
    val numAccept get() = scenariosCount
    val numDecline get() = editDistanceAccepted
  }

  enum class GenerationType { GENERATION_TYPE_UNDEFINED, NEW_FILE, EXISTING_FILE }
}
