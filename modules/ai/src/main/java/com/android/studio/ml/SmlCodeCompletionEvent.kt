package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import kotlin.time.Duration
import kotlinx.datetime.Instant

/** What became of an inline completion, told to [SmlCodeCompletionEventListener]s. */
sealed interface SmlCodeCompletionEvent {
  /**
   * The suggestions of [completionResponse] were shown, from the first display ([latencyToInitialDisplay] after the
   * request) until [hiddenTime]; [acceptedSuggestionIndex] is the one inserted, if any.
   */
  data class CompletionDisplayed(
    val completionResponse: SmlCodeCompletionResponse,
    val modelId: String,
    val triggerInfo: CompletionEvent.Trigger,
    val mimeType: MimeType,
    val latencyToInitialDisplay: Duration,
    val hiddenTime: Instant,
    val suggestionsShownDetails: List<SuggestionShownDetails>,
    val acceptedSuggestionIndex: Int?,
  ) : SmlCodeCompletionEvent {
    /** The text of one shown suggestion and how long it showed. */
    data class SuggestionShownDetails(
      val suggestionIndex: Int,
      val text: String,
      val shownTime: Instant,
      val shownDuration: Duration,
    )
  }

  /** The text of an accepted suggestion as it stands at [revisionTime], after [revisionTrigger]. */
  data class CompletionRevisionInfo(
    val completionResponse: SmlCodeCompletionResponse,
    val suggestionIndex: Int,
    val updatedText: String,
    val revisionTrigger: RevisionTrigger,
    val revisionTime: Instant,
  ) : SmlCodeCompletionEvent {
    enum class RevisionTrigger {
      TIME_10S_AFTER_ACCEPTANCE,
      TIME_1M_AFTER_ACCEPTANCE,
      TIME_5M_AFTER_ACCEPTANCE,
      TIME_10M_AFTER_ACCEPTANCE,
      CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME,
    }
  }
}
