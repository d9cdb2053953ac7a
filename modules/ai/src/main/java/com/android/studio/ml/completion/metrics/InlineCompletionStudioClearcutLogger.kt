package com.android.studio.ml.completion.metrics

import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

/**
 * The IDE's usage log of inline completions: how long each suggestion showed, which was accepted, and what became of
 * accepted text. This IDE sends usage data nowhere, so the events go to its log.
 */
@Service
internal class InlineCompletionStudioClearcutLogger : SmlCodeCompletionEventListener {
  private val logger = Logger.getInstance(InlineCompletionStudioClearcutLogger::class.java)

  override fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed) {
    logger.info(
      "completion displayed: model=${event.modelId} trigger=${event.triggerInfo} latency=${event.latencyToInitialDisplay} " +
        "suggestions=${event.suggestionsShownDetails.map { it.shownDuration }} accepted=${event.acceptedSuggestionIndex}"
    )
  }

  override fun onCompletionRevisionInfo(event: SmlCodeCompletionEvent.CompletionRevisionInfo) {
    logger.info("completion revision: ${event.revisionTrigger} suggestion=${event.suggestionIndex} length=${event.updatedText.length}")
  }
}
