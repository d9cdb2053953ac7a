package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.history.SessionInfo

/** What the user asks of the chat's sessions, from the tool window's title actions and the recent chats list. */
sealed interface ChatSessionAction {
  /** Leaves the current session and starts an empty one. */
  data object NewSession : ChatSessionAction

  /** Deletes the session of [sessionInfo]; when it is the current one, the latest other session (or a new one) takes its place. */
  data class DeleteSession(val sessionInfo: SessionInfo) : ChatSessionAction

  /** Makes the session of [sessionInfo] the current one. */
  data class SelectSession(val sessionInfo: SessionInfo) : ChatSessionAction

  /** Clears the chat's history. */
  data object ClearHistory : ChatSessionAction

  companion object {
    /** The "New Chat" title action's name for [NewSession]. */
    val NewChat: ChatSessionAction
      get() = NewSession
  }
}
