/*
 * Uses metrics events to trigger the Gemini service support-window check. Completion aggregate
 * events, transform requests, and chat bot invocations and responses each call
 * checkWithinSlo(true). All other event types are ignored, and release-notes events go to the
 * interface default.
 */
package com.android.studio.ml

import com.android.studio.ml.deprecation.GeminiServiceDeprecation

class SupportWindowExpiredNotifier : MetricsReporter {

  override fun logCompletionEvent(event: CompletionEvent) {
    // Only the aggregate completion event triggers the check; other completion event kinds pass
    // through without one.
    if (event is CompletionEvent.CompletionAggregateEvent) {
      GeminiServiceDeprecation.instance.checkWithinSlo(true)
    }
  }

  override fun logTransformEvent(event: TransformEvent) {
    if (event is TransformEvent.Request) {
      GeminiServiceDeprecation.instance.checkWithinSlo(true)
    }
  }

  override fun logChatBotEvent(event: ChatBotEvent) {
    // Any other chat bot event kind falls to the else branch and does nothing.
    when (event) {
      is ChatBotEvent.BotInvoked -> GeminiServiceDeprecation.instance.checkWithinSlo(true)
      is ChatBotEvent.BotResponse -> GeminiServiceDeprecation.instance.checkWithinSlo(true)
      else -> Unit
    }
  }

  override fun logConfigurationEvent(event: ConfigurationEvent) {}

  override fun logAiExcludeEvent(event: AiExcludeEvent) {}

  override fun logGeolocationEvent(event: GeolocationEvent) {}

  override fun logTestScenarioEvent(event: StudioTestScenarioEvent) {}

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {}

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {}

  override fun logModelProviderEvent(event: ModelProviderEvent) {}

  override fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {
    super.logReleaseNotesEvent(event)
  }
}
