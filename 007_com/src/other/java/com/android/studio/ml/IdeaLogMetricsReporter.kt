/*
 * Fallback metrics reporter that writes each event to the IDE log at info level, using the event's
 * string form after a prefix naming its kind. MetricsReporter picks it when no extension is
 * registered, and ModelProvider returns it by default.
 */
package com.android.studio.ml

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.diagnostic.Logger

@StabilityInferred(parameters = 0)
internal object IdeaLogMetricsReporter : MetricsReporter {
  /**
   * A single logger named after this object's class, shared by every method.
   */
  val logger = Logger.getInstance(IdeaLogMetricsReporter::class.java)

  override fun logCompletionEvent(event: CompletionEvent) {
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

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) {
    logger.info("test scenario event: $event")
  }

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {
    logger.info("prompt library event: $event")
  }

  /**
   * Overrides the interface's no-op default, so release notes clicks are logged as well.
   */
  override fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {
    logger.info("release notes event: $event")
  }

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {
    logger.info("gemini advertiser event: $event")
  }
}
