package com.android.studio.ml.suggestion

import java.util.EventListener

/**
 * An event listener for [SuggestionSession] events. This listener should be subscribed to the
 * session for proposed suggestions changes. The listener will be notified about [SuggestionSessionEvent]s.
 */
interface SuggestionSessionEventListener : EventListener {
  /**
   * Single entry point for every event type. SuggestionSessionEventListenerAdapter splits it into
   * per-type methods.
   */
  fun on(event: SuggestionSessionEvent)
}
