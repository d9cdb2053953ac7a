package com.android.studio.ml.bot.ui.compose.timeline

/**
 * What the chat timeline shows. Its callers so far (ChatServiceImpl) read only whether a timeline with content is busy
 * receiving an answer; the timeline's other states come with the tool window's controller.
 */
sealed interface TimelineState {
  /** The timeline shows its history; [isBusyReceiving] while an answer streams in. */
  data class Content(val isBusyReceiving: Boolean = false) : TimelineState
}
