package com.android.studio.ml.bot.history

import com.android.studio.ml.bot.ResponseMode

/**
 * A stored chat session, as the recent chats list shows it: a view of its entry in
 * [StoredSessionsInfoStore], so that a new timestamp is stored with the entry.
 */
class SessionInfo internal constructor(private val state: StoredSessionsMetadataState.SessionInfoState) {
  val id: String? get() = state.id
  var title: String?
    get() = state.title
    set(value) {
      state.title = value
    }
  val responseMode: ResponseMode? get() = state.responseMode
  val user: String? get() = state.user

  /** The tokens the session's prompts have used since its context was last compressed. */
  var totalTokenCount: Long
    get() = state.totalTokenCount
    set(value) {
      state.totalTokenCount = value
    }

  var lastUpdateTimestamp: Long
    get() = state.lastUpdateTimestamp
    set(value) {
      state.lastUpdateTimestamp = value
    }

  override fun equals(other: Any?): Boolean = other is SessionInfo && other.state === state

  override fun hashCode(): Int = System.identityHashCode(state)

  override fun toString(): String = "SessionInfo(id=$id, title=$title, responseMode=$responseMode)"
}
