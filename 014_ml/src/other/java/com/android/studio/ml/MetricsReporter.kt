package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.EventDispatcher

/**
 * Adding a method here means every implementation, including the log fallback, must implement it
 * too.
 */
interface MetricsReporter {
  fun logCompletionEvent(event: CompletionEvent)
  fun logTransformEvent(event: TransformEvent)
  fun logChatBotEvent(event: ChatBotEvent)
  fun logConfigurationEvent(event: ConfigurationEvent)
  fun logAiExcludeEvent(event: AiExcludeEvent)
  fun logGeolocationEvent(event: GeolocationEvent)
  fun logTestScenarioEvent(event: com.android.studio.ml.StudioTestScenarioEvent)
  fun logPromptLibraryEvent(event: PromptLibraryEvent)

  companion object {
    val EP_NAME = ExtensionPointName.create<MetricsReporter>("com.android.sml.metricsReporter")

    // SYNCHRONIZED ensures a single multicaster is built even if the first calls to getInstance
    // come from several threads.
    private val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      // If one or more extension points are found, return their aggregation on a MulticastDispatcher.
      // If none are found, install a default logger in the idea log file.
      EventDispatcher.createMulticaster(MetricsReporter::class.java) {
        // An empty extension list becomes null here, so the log reporter is used only when no
        // extension is registered.
        EP_NAME.extensionList.takeIf { it.isNotEmpty() } ?: listOf(IdeaLogMetricsReporter())
      }
    }

    /**
     * This factory method is the entry point to actually propagating Metrics events.
     *
     * If one or more MetricsReporter extensions are found for the [EP_NAME] extension point namespace, return a
     * MetricsReporter that fans out the calls to them all.
     * If none are found, install a default reporter that logs these events in the idea log.
     *
     * This method will keep returning the same [MetricsReporter] instance even if any plugin registers or unregisters
     * new extensions after the first call.
     */
    fun getInstance(): MetricsReporter{
      return INSTANCE
    }
  }
}
