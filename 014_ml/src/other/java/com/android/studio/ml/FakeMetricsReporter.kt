/*
 * Records completion, chat, transform and geolocation events in public lists, in arrival order, so
 * a test can check what was logged.
 */
package com.android.studio.ml

import org.jetbrains.annotations.TestOnly

@TestOnly
class FakeMetricsReporter : MetricsReporter {
  val receivedCompletionEvents = mutableListOf<CompletionEvent>()
  val receivedChatEvents = mutableListOf<ChatBotEvent>()
  val receivedTransformEvents = mutableListOf<TransformEvent>()
  val receivedGeolocationEvents = mutableListOf<GeolocationEvent>()

  override fun logCompletionEvent(event: CompletionEvent) {
    receivedCompletionEvents.add(event)
  }

  override fun logTransformEvent(event: TransformEvent) {
    receivedTransformEvents.add(event)
  }

  override fun logChatBotEvent(event: ChatBotEvent) {
    receivedChatEvents.add(event)
  }

  /**
   * Configuration, exclusion, test scenario and prompt library events are ignored, so tests cannot
   * inspect them here.
   */
  override fun logConfigurationEvent(event: ConfigurationEvent) {}

  override fun logAiExcludeEvent(event: AiExcludeEvent) {}

  override fun logGeolocationEvent(event: GeolocationEvent) {
    receivedGeolocationEvents.add(event)
  }

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) {}

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {}
}
