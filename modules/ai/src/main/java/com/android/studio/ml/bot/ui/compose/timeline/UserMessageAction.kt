package com.android.studio.ml.bot.ui.compose.timeline

/** What the user does to one of their questions in the timeline (by the question's conversation id). */
sealed interface UserMessageAction {
  val conversationId: String

  /** Drops the question and its answer from the chat. */
  data class Delete(override val conversationId: String) : UserMessageAction

  /** Asks the question again with [newText] in its place. */
  data class Edit(override val conversationId: String, val newText: String) : UserMessageAction

  /** Asks the question again as it was. */
  data class Regenerate(override val conversationId: String) : UserMessageAction
}
