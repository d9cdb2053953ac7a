/*
 * Writes each AI-feature metrics event as one INFO line in the IDE log: a short label for the
 * event kind, then the event's toString(). It is a singleton that holds no state except its
 * logger, so every caller shares it. MetricsReporter falls back to it when no reporter is
 * registered, and ModelProvider returns it by default.
 */
package com.android.studio.ml

import com.intellij.openapi.diagnostic.Logger

object IdeaLogMetricsReporter : MetricsReporter {
  /**
   * The logger is keyed by this object's class, so these lines appear under that category in the
   * log.
   */
  val logger: Logger = Logger.getInstance(IdeaLogMetricsReporter::class.java)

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

  override fun logModelProviderEvent(event: ModelProviderEvent) {
    logger.info("model provider event: $event")
  }

  override fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {
    logger.info("release notes event: $event")
  }

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {
    logger.info("gemini advertiser event: $event")
  }

  /**
   * The advertiser-notification, next-edit-prediction, RAG and recent-chats methods are not
   * overridden here. Those events fall to the interface's empty defaults and are never logged.
   */
  override fun logChatSessionEvent(event: ChatSessionEvent) {
    logger.info("chat session event: $event")
  }
}
