/*
 * Declares the sink for AI-feature metrics events, with one method per event type, and picks the
 * implementation the process uses. The first eight methods must be implemented, and the rest
 * default to doing nothing. The companion resolves one reporter per process: the first extension
 * registered on its extension point, or the log-only reporter when there is none. Both instance
 * and getInstance() return that same object.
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

  /**
   * From here on, each method has an empty default, so a reporter that skips one drops those
   * events silently.
   */
  fun logModelProviderEvent(event: ModelProviderEvent) {}

  /** The default implementation does nothing. */
  fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {}

  fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {}

  /** The default implementation does nothing. */
  fun logChatSessionEvent(event: ChatSessionEvent) {}

  fun logAdvertiserNotificationEvent(event: AdvertiserNotificationEvent) {}

  fun logNextEditPredictionEvent(event: NextEditPredictionEvent) {}

  fun logRagEvent(event: RagEvent) {}

  fun logRecentChatsEvent(event: RecentChatsEvent) {}

  companion object {
    /**
     * Implementations register under this name, and INSTANCE reads its list.
     */
    val EP_NAME: ExtensionPointName<MetricsReporter> =
      ExtensionPointName.create("com.android.sml.metricsReporter")

    val instance: MetricsReporter
      get() = INSTANCE

    /** The same reporter, for callers that ask for it by call. */
    @JvmName("instanceOf")
    fun getInstance(): MetricsReporter = INSTANCE

    /**
     * Resolved on first access under a lock and then cached, so extensions registered later do not
     * change the reporter. When several are registered, only the first in extension order is used.
     */
    private val INSTANCE: MetricsReporter by
      lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        EP_NAME.extensionList.firstOrNull() ?: IdeaLogMetricsReporter
      }
  }
}
