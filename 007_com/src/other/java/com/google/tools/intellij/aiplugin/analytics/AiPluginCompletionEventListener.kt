/*
 * Turns inline code completion display events into usage-tracking records, covering only responses
 * whose metadata is the plugin's own completion metadata. The first shown entry of an event
 * records the offer and one offered response per suggestion. Each later shown entry that matches
 * the one before it with its first character removed is recorded as a "typeover": a fresh offer
 * plus a partial acceptance. An explicitly accepted suggestion is recorded as a full acceptance
 * and passed to recitation tracking. When an experiment flag is on, it can also start a suggestion
 * session from a diff.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionEventListenerAdapter
import com.android.studio.ml.SmlCodeCompletionSample
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.util.Diffs
import com.google.tools.intellij.aiplugin.AiPluginCompletionModel
import com.google.tools.intellij.aiplugin.CompletionGenerationRequest
import com.google.tools.intellij.aiplugin.completion.SuggestionManager
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.recitation.RecitationTrackingService
import com.google.tools.intellij.aiplugin.util.currentProject
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.EditorFactory
import java.time.Duration
import kotlin.time.toJavaDuration

/**
 * Listener for tracking code completion events: offered, typed-over and accepted suggestions are
 * reported to usage tracking.
 */
class AiPluginCompletionEventListener : SmlCodeCompletionEventListenerAdapter {
  override fun onCompletionDisplayed(event: SmlCodeCompletionEvent.CompletionDisplayed) {
    // Destructuring takes the request (first), the raw response list (sixth) and the shared
    // metrics metadata (seventh); events carrying any other metadata type end the handler without
    // tracking anything.
    val (req, _, _, _, _, response, commonMetricsMetadata) =
      event.completionResponse.metaData as? AiPluginCompletionModel.CompleteCodeMetadata
      ?: return

    // Counts the raw response entries, not the displayed suggestions, and this count is reported
    // for both kinds of offer.
    val completionCount = response.size
    // Entry 0 is the initial display; every later entry is judged only against the entry just
    // before it.
    event.suggestionsShownDetails.forEachIndexed { i, suggestion ->
      if (i == 0) {
        // Records the initial offer with the event's display latency and the first entry's
        // on-screen time.
        UsageTrackerService.getInstance()
          .trackInlineCompletionOffered(
            commonMetricsMetadata,
            requestKind = "language_client",
            completionCount = completionCount,
            latency = event.latencyToDisplay.toJavaDuration(),
            displayedDuration = suggestion.shownDuration.toJavaDuration(),
          )

        // Emits one offered-response record per suggestion, each with its own web and prompt
        // citation counts on a copy of the shared metadata; a suggestion without a received index
        // reports -1.
        event.completionResponse.suggestions.forEach { suggestion ->
          UsageTrackerService.getInstance()
            .trackInlineCompletionOfferedResponse(
              commonMetricsMetadata.copy(
                completionCitationMetricsMetadata =
                  CompletionCitationMetricsMetadata(
                    webCitationCount = suggestion.webCitationsCount(),
                    promptCitationCount = suggestion.promptCitationsCount(),
                  )
              ),
              CompletionSuggestionMetricsMetadata(
                score = suggestion.score,
                characterCount = suggestion.completion.length,
                lineCount = AiPluginTracking.countLines(suggestion.completion),
                responseReceivedIndex =
                  suggestion.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX) ?: -1,
                numComments = null,
              ),
              requestKind = "language_client",
            )
        }
      } else {
        val previousSuggestion =
          event.suggestionsShownDetails.getOrNull(i - 1) ?: return@forEachIndexed
        // The same suggestion is still shown with its first character typed over by the user.
        if (
          previousSuggestion.index == suggestion.index &&
            previousSuggestion.displayedSuggestion.substring(1) == suggestion.displayedSuggestion
        ) {
          // Latency is zero because a typeover reuses the suggestions already shown and sends no
          // new request.
          service<UsageTrackerService>()
            .trackInlineCompletionOffered(
              commonMetricsMetadata,
              requestKind = "typeover",
              completionCount = completionCount,
              latency = Duration.ZERO,
              displayedDuration = suggestion.shownDuration.toJavaDuration(),
            )
          // Repeats the per-suggestion offered-response records, this time tagged as a typeover.
          event.completionResponse.suggestions.forEach { suggestion ->
            UsageTrackerService.getInstance()
              .trackInlineCompletionOfferedResponse(
                commonMetricsMetadata.copy(
                  completionCitationMetricsMetadata =
                    CompletionCitationMetricsMetadata(
                      webCitationCount = suggestion.webCitationsCount(),
                      promptCitationCount = suggestion.promptCitationsCount(),
                    )
                ),
                CompletionSuggestionMetricsMetadata(
                  score = suggestion.score,
                  characterCount = suggestion.completion.length,
                  lineCount = AiPluginTracking.countLines(suggestion.completion),
                  responseReceivedIndex =
                    suggestion.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX) ?: -1,
                  numComments = null,
                ),
                requestKind = "typeover",
              )
          }
          // Looks up the full suggestion by the shown entry's index; if none exists at that index,
          // this entry adds no acceptance record.
          val completion =
            event.completionResponse.suggestions.getOrNull(suggestion.index) ?: return@forEachIndexed
          // Characters already typed equal the full length minus the text still displayed; for
          // example, completion "foo()" (5) with "oo()" (4) still shown gives 1, and the line
          // count is then taken from "f".
          val acceptedCharacters =
            completion.completion.length - suggestion.displayedSuggestion.length
          // A typeover is recorded as a partial acceptance, and its comment-line count is read
          // from the response entry at the suggestion's index.
          UsageTrackerService.getInstance()
            .trackInlineCompletionAccepted(
              commonMetricsMetadata.copy(
                completionCitationMetricsMetadata =
                  CompletionCitationMetricsMetadata(
                    webCitationCount = completion.webCitationsCount(),
                    promptCitationCount = completion.promptCitationsCount(),
                  )
              ),
              CompletionSuggestionMetricsMetadata(
                score = completion.score,
                characterCount = completion.completion.length,
                lineCount = AiPluginTracking.countLines(completion.completion),
                responseReceivedIndex =
                  completion.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX) ?: -1,
                numComments = response[completion.index].telemetry?.commentLines?.value,
              ),
              acceptedCharacters,
              acceptedLineCount =
                AiPluginTracking.countLines(completion.completion.take(acceptedCharacters)),
            )
        }
      }
    }
    // Runs only when the event names an accepted suggestion; an index outside the suggestion list
    // returns from the whole handler, skipping the acceptance and the recitation record.
    event.acceptedSuggestionIndex?.let { index ->
      val acceptedSuggestion =
        event.completionResponse.suggestions.getOrNull(index) ?: return
      // The flag must be exactly true, so a missing value counts as off; the session starts before
      // the acceptance is tracked.
      if (service<ExperimentationFlagsService>()
          .getValue(FeatureFlagsService.enableIntentAwareM1) == true) {
        startSuggestionSession(acceptedSuggestion, req)
      }
      // The two nulls leave accepted characters and lines unset, unlike the typeover path, which
      // fills them in.
      UsageTrackerService.getInstance()
        .trackInlineCompletionAccepted(
          commonMetricsMetadata.copy(
            completionCitationMetricsMetadata =
              CompletionCitationMetricsMetadata(
                webCitationCount = acceptedSuggestion.webCitationsCount(),
                promptCitationCount = acceptedSuggestion.promptCitationsCount(),
              )
          ),
          CompletionSuggestionMetricsMetadata(
            score = acceptedSuggestion.score,
            characterCount = acceptedSuggestion.completion.length,
            lineCount = AiPluginTracking.countLines(acceptedSuggestion.completion),
            responseReceivedIndex =
              acceptedSuggestion.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX)
                ?: -1,
            numComments = response[acceptedSuggestion.index].telemetry?.commentLines?.value,
          ),
          null,
          null,
        )
      // Store the chosen suggestion
      currentProject
        ?.let { RecitationTrackingService.getInstance(it) }
        ?.addAcceptedSuggestion(
          fullFilePath = req.req.filePath,
          acceptedSuggestion =
            acceptedSuggestion.getUserData(AiPluginCompletionModel.RESPONSE_RECEIVED_INDEX)
              ?.let { response[it] },
        )
    }
  }

  /** Counts the web citations and the remaining (non-web) citations of a suggestion. */
  private fun SmlCodeCompletionSample.webCitationsCount() = citations.filterIsInstance<Citation.Web>().size
  /**
   * Together with the web count, this splits every citation into exactly one of the two counts.
   */
  private fun SmlCodeCompletionSample.promptCitationsCount() = citations.filterNot { it is Citation.Web }.size

  /**
   * Builds an editor suggestion session from the change that the accepted completion makes to the
   * request's current file.
   */
  private fun startSuggestionSession(
    suggestion: SmlCodeCompletionSample,
    request: CompletionGenerationRequest
  ) {
    // Without a current file in the request context there is nothing to diff.
    val file = request.completeCodeRequest.ideContext.currentFile ?: return
    // Segment 0 is used as the text before the completion and segment 2 as the text after it, so
    // fewer than three segments cannot be rebuilt.
    if (file.segments.size < 3) return
    // Diff the file without the completion against the file with it inserted between the segments
    val originalFile = file.segments[0].content + file.segments[2].content
    val newFile = file.segments[0].content + suggestion.completion + file.segments[2].content
    // Compares the file as it stood with the same file with the completion inserted between the
    // two segments.
    val diff = Diffs.diff(originalFile, newFile)
    // An empty diff means there is no change to build a session from.
    if (diff.length == 0) return

    // find the current editor
    val editor =
      EditorFactory.getInstance().allEditors.firstOrNull { it.virtualFile?.path == file.filePath }
        ?: return
    // The session is opened on the first open editor whose file path equals the request's file
    // path; if no editor matches, no session starts.
    SuggestionManager.getInstance().newSessionFromDiff(diff, editor)
  }

  /**
   * These overrides only delegate to the adapter's own behaviour.
   */
  override fun handleEvent(event: SmlCodeCompletionEvent) = super.handleEvent(event)
  override fun isEnabled() = super.isEnabled()
  override fun onCompletionResponseSuccess(event: SmlCodeCompletionEvent.CompletionResponseSuccess) =
    super.onCompletionResponseSuccess(event)
  override fun onCompletionRevisionInfo(event: SmlCodeCompletionEvent.CompletionRevisionInfo) =
    super.onCompletionRevisionInfo(event)
}
