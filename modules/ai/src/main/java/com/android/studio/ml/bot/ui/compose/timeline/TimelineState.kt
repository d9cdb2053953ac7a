package com.android.studio.ml.bot.ui.compose.timeline

/**
 * What the chat timeline shows: nothing yet while the controller starts, the stored history while it is replayed, then
 * the timeline with its history (empty or with messages) and the query box.
 */
sealed interface TimelineState {
  data object Initializing : TimelineState

  /** The stored conversation is being replayed into [historyState]. */
  data class LoadingHistory(val historyState: TimelineHistoryState.WithMessages) : TimelineState

  /**
   * The timeline with its history. [animateAppearance] until the timeline's appearance animation is done;
   * [isBusyReceiving] while an answer streams in.
   */
  data class Content(
    val historyState: TimelineHistoryState,
    val animateAppearance: Boolean = false,
    val isBusyReceiving: Boolean = false,
  ) : TimelineState
}
