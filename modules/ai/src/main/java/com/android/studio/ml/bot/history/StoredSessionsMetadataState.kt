/*
 * Plain mutable fields for each stored chat session; a SessionInfo wraps one entry, so edits made
 * through it change the stored entry itself.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.components.BaseState

/** The stored sessions of a project ([StoredSessionsInfoStore]'s state). */
class StoredSessionsMetadataState : BaseState() {
  var sessions: MutableList<SessionInfoState> = mutableListOf()

  class SessionInfoState : BaseState() {
    var id: String? = null
    var title: String? = null
    var responseMode: ResponseMode? = null
    var lastUpdateTimestamp: Long = 0
    var user: String? = null
    var totalTokenCount: Long = 0

    // Builds a new wrapper on each read, and wrappers of the same entry compare equal.
    val sessionInfo: SessionInfo
      get() = SessionInfo(this)
  }
}
