package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.history.SessionInfo

/** What the recent chats popup ([RecentChatsPopupContent]) shows. */
sealed interface RecentChatsState {
  /** The sessions are still being read. */
  data object Initializing : RecentChatsState

  /** No session is stored: the popup shows nothing. */
  data object Empty : RecentChatsState

  data class Loaded(val recentChats: RecentChats) : RecentChatsState
}

/** The chat's [currentSession] and its [otherSessions], latest first. */
data class RecentChats(val currentSession: SessionInfo, val otherSessions: List<SessionInfo>)
