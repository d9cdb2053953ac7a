/*
 * Keeps per-project session metadata persisted to the cache file. addRestoredIds turns restored
 * session ids into placeholder metadata entries and appends them to the stored session list.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.StoredSessionsMetadataState.SessionInfoState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
@State(name = "StoredSessionsInfoStore", storages = [Storage("\$CACHE_FILE\$")])
class StoredSessionsInfoStore
  : SimplePersistentStateComponent<StoredSessionsMetadataState>(StoredSessionsMetadataState()) {
  companion object {
    fun getInstance(project: Project): StoredSessionsInfoStore =
      project.service()
  }


  // Each map key becomes a session id and its value that session's lastUpdateTimestamp; for
  // example {"a" to 5L} yields one entry with id "a" and timestamp 5. All entries share the given
  // response mode and user email, and an empty map adds nothing.
  fun addRestoredIds(restoredSessionsData : Map<String, Long>, responseMode: ResponseMode, userInfo: Authenticator.UserInfo) {
    val currentSessionInfo : MutableList<SessionInfoState> = state.sessions
    val restoredSessionsList =  restoredSessionsData.map {
      val inMemorySessionInfo = SessionInfoState()
      inMemorySessionInfo.id = it.key
      inMemorySessionInfo.title = "Unknown title - original metadata lost"
      inMemorySessionInfo.responseMode = responseMode
      inMemorySessionInfo.lastUpdateTimestamp = it.value
      inMemorySessionInfo.user = userInfo.email
      inMemorySessionInfo
    }
      // Entries are appended after any sessions already stored.
      currentSessionInfo.addAll(restoredSessionsList)
  }

}
