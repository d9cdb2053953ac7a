/*
 * Turns every metrics event into a single info-level line in the IDE log, made of a fixed label
 * for the event's kind followed by the event's own string form.
 */
package com.android.studio.ml

import com.intellij.openapi.diagnostic.Logger

/**
 * A [MetricsReporter] that logs metrics in the idea log.
 * This implementation is used as the default MetricsReporter if no others are found.
 */
internal class IdeaLogMetricsReporter : MetricsReporter {
  /**
   * One logger per instance, keyed to this class so every line it writes carries this class as its
   * log category.
   */
  val logger = Logger.getInstance(IdeaLogMetricsReporter::class.java)

  override fun logCompletionEvent(event: CompletionEvent) {
    // The event text comes from its toString, so what gets logged depends on how each event type
    // renders itself.
    logger.info("completion event: $event")
  }

  override fun logTransformEvent(event: TransformEvent) {
    logger.info("transform event: $event")
  }

  override fun logChatBotEvent(event: ChatBotEvent) {
    logger.info("chatbot event: $event")
  }

  override fun logConfigurationEvent(event: ConfigurationEvent) {
    logger.info("configuration event: $event")
  }

  override fun logAiExcludeEvent(event: AiExcludeEvent) {
    logger.info("aiexclude event: $event")
  }

  override fun logGeolocationEvent(event: GeolocationEvent) {
    logger.info("geolocation event: $event")
  }

  override fun logTestScenarioEvent(event: com.android.studio.ml.StudioTestScenarioEvent) {
    logger.info("test scenario event: $event")
  }

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {
    logger.info("prompt library event: $event")
  }
}
