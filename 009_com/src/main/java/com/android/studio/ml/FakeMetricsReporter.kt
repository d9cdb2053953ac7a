/*
 * A test double for MetricsReporter that records only transform events, in call order, and
 * discards every other kind of event.
 */
package com.android.studio.ml

import org.jetbrains.annotations.TestOnly

@TestOnly
@Deprecated("Use com.android.studio.ml.testing.FakeMetricsReporter")
internal class FakeMetricsReporter : MetricsReporter {
  /**
   * Grows on each logTransformEvent call and is never cleared, so one instance collects events
   * across a whole test.
   */
  private val mutableReceivedTransformEvents = mutableListOf<TransformEvent>()
  /**
   * Returns the same backing list typed as read-only, so a reference taken earlier still sees
   * events logged afterwards.
   */
  val receivedTransformEvents: List<TransformEvent>
    get() = mutableReceivedTransformEvents

  override fun logCompletionEvent(event: CompletionEvent) {}

  /**
   * Duplicates are kept: logging the same event twice stores it twice.
   */
  override fun logTransformEvent(event: TransformEvent) {
    mutableReceivedTransformEvents.add(event)
  }

  override fun logChatBotEvent(event: ChatBotEvent) {}

  override fun logConfigurationEvent(event: ConfigurationEvent) {}

  override fun logAiExcludeEvent(event: AiExcludeEvent) {}

  override fun logGeolocationEvent(event: GeolocationEvent) {}

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) {}

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {}

  override fun logModelProviderEvent(event: ModelProviderEvent) {}

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {}

  override fun logAdvertiserNotificationEvent(event: AdvertiserNotificationEvent) {}

  override fun logNextEditPredictionEvent(event: NextEditPredictionEvent) {}

  override fun logRagEvent(event: RagEvent) {}

  override fun logRecentChatsEvent(event: RecentChatsEvent) {}
}
