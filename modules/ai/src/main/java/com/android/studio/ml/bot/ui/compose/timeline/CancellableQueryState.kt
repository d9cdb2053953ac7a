package com.android.studio.ml.bot.ui.compose.timeline

/** Whether a query is being answered, as the query box's stop button and the status line show it. */
sealed interface CancellableQueryState {
  /** No query is being answered. */
  data object Idle : CancellableQueryState

  /** A query is being answered; [message] tells what the model does now, [onCancel] stops it. */
  data class Running(val message: String, val onCancel: () -> Unit) : CancellableQueryState {
    fun cancel() = onCancel()
  }

  /** The query was stopped and its job is winding down. */
  data class Stopping(val message: String) : CancellableQueryState
}
