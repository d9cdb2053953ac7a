package com.android.studio.ml.suggestion

/** Listener for [SuggestionSessionEventListener] events, dispatching each event type to its own method. */
interface SuggestionSessionEventListenerAdapter : SuggestionSessionEventListener {
  override fun on(event: SuggestionSessionEvent) {
    // Exhaustive over the sealed interface, so a new event type won't compile until it gets a
    // branch.
    when (event) {
      is SuggestionSessionEvent.SuggestionAccepted -> onSuggestionAccepted(event)
      is SuggestionSessionEvent.SuggestionRejected -> onSuggestionRejected(event)
    }
  }

  /**
   * Default no-ops; override only the events needed.
   */
  fun onSuggestionAccepted(event: SuggestionSessionEvent.SuggestionAccepted) {}

  fun onSuggestionRejected(event: SuggestionSessionEvent.SuggestionRejected) {}
}
