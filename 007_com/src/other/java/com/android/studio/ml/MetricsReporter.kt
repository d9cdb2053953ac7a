/*
 * Interface for reporting typed usage events, with one method per event kind; implementations are
 * contributed through an extension point. getInstance returns one instance, chosen lazily on first
 * call: the first registered extension, or the log-based reporter if there is none.
 */
package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName

interface MetricsReporter {
  fun logCompletionEvent(event: CompletionEvent)
  fun logTransformEvent(event: TransformEvent)
  fun logChatBotEvent(event: ChatBotEvent)
  fun logConfigurationEvent(event: ConfigurationEvent)
  fun logAiExcludeEvent(event: AiExcludeEvent)
  fun logGeolocationEvent(event: GeolocationEvent)
  fun logTestScenarioEvent(event: StudioTestScenarioEvent)
  fun logPromptLibraryEvent(event: PromptLibraryEvent)
  fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {
    // default no op
  }
  fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent)

  companion object {
    val EP_NAME: ExtensionPointName<MetricsReporter> = ExtensionPointName.create("com.android.sml.metricsReporter")

    // The choice is made once under a lock and then cached, so an extension registered after the
    // first call is never picked up.
    private val INSTANCE: MetricsReporter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      EP_NAME.findFirstSafe { true } ?: IdeaLogMetricsReporter
    }

    fun getInstance(): MetricsReporter {
      return INSTANCE
    }
  }
}
