package com.android.studio.ml.bot.ui.compose.timeline.messages

/** What an open plan step is doing now, as its header shows it. */
sealed interface ThinkerState {
  data object None : ThinkerState

  data class Thinking(val chunk: ComposeChunk.Thinking) : ThinkerState

  data class CallingTool(val chunk: ComposeChunk.ToolCall<*>) : ThinkerState
}
