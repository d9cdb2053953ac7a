package com.android.studio.ml.suggestion

/** Represents an event happening on a suggestion session */
sealed interface SuggestionSessionEvent {
  /** Emitted when a suggestion is accepted */
  data class SuggestionAccepted(val proposedSuggestions: List<ProposedSuggestion>) : SuggestionSessionEvent

  /** Emitted when a suggestion is rejected */
  data class SuggestionRejected(val proposedSuggestions: List<ProposedSuggestion>) : SuggestionSessionEvent
}
