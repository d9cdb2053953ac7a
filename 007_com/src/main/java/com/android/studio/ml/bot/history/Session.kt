/*
 * Wraps one conversation buffer of up to 100 entries whose contents are loaded from and saved to
 * its own storage file. createConnection, the only way to build one, reads the file, seeds the
 * buffer, starts the persister on the buffer's state and pairs it with the session info. addEntry
 * stamps the info's last-update time before adding, while reads and deletes go straight to the
 * buffer.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import com.intellij.openapi.diagnostic.thisLogger
import java.nio.file.Path
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class Session private constructor(
  private val buffer: ConversationBuffer,
  private val historyPersister: HistoryPersister<SmlConversation>,
  val sessionInfo: SessionInfo,
) {

  companion object {
    const val MAX_MESSAGES_IN_SESSION = 100

    fun createConnection(
      storageFilePath: Path,
      sessionInfo: SessionInfo,
      coroutineScope: CoroutineScope,
    ): Session {
      val historyPersister: HistoryPersister<SmlConversation> = HistoryPersister<SmlConversation>(
        historyStore = storageFilePath,
        persisterName = sessionInfo.responseMode!!.name,
        serializer = ::serializeConversations,
        deserializer = { deserializeConversations(it, thisLogger()) },
      )

      val initialHistory = historyPersister.readPersistedState()
      val buffer =
        ConversationBuffer(
          maxConversations = MAX_MESSAGES_IN_SESSION,
          initialHistory = initialHistory,
        )
      historyPersister.launchPersister(coroutineScope, buffer.state)
      return Session(buffer, historyPersister, sessionInfo)
    }
  }

  fun addEntry(entry: SmlConversation) {
    // Epoch milliseconds, written into the SessionInfo object itself, so every holder of that same
    // reference sees the new time.
    sessionInfo.lastUpdateTimestamp = ZonedDateTime.now().toInstant().toEpochMilli()
    buffer.addEntry(entry)
  }

  fun getEntries(): StateFlow<List<SmlConversation>> = buffer.state

  /**
   * Renames the JVM getter, which would otherwise be getEntries() and clash with the function of
   * the same signature above.
   */
  @get:JvmName("entriesState")
  val entries: StateFlow<List<SmlConversation>>
    get() = buffer.state

  fun clear() = buffer.clear()

  fun deleteConversation(conversationId: String, option: ConversationBuffer.DeleteOption = ConversationBuffer.DeleteOption.ALL) =
    buffer.deleteConversation(conversationId, option)
}
