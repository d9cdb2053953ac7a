/*
 * Keeps one file-backed conversation buffer per response mode, created on first access and reused
 * afterwards. Every public method goes through getOrComputeBuffer, so reading, fetching or
 * clearing history for a mode first loads that mode's store file if it is not loaded yet. Clearing
 * empties the buffer and then publishes a timestamped event, which getHistoryCleared reduces to
 * just the mode.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Conversation history with persistence.
 */
class HistoryManagerImpl(
  private val scope: CoroutineScope,
  private val historyStorePathProducer: (ResponseMode) -> Path,
  private val contextDrawerPersister: ContextDrawerPersister,
) : HistoryManager {
  constructor(scope: CoroutineScope) : this(scope, ::historyPathByResponseMode, ContextDrawerPersister.instance)

  private val buffers = ConcurrentHashMap<ResponseMode, ConversationBuffer>()
  private val _historyCleared = MutableStateFlow<Pair<Long, ResponseMode>?>(null) // The timestamp makes every history clear a distinct value
  /**
   * computeIfAbsent on a ConcurrentHashMap applies the factory atomically per key, so callers
   * racing on the same mode share one buffer and one persister rather than two writers on one
   * file.
   */
  private fun getOrComputeBuffer(responseMode: ResponseMode): ConversationBuffer =
    buffers.computeIfAbsent(responseMode) {
      newPersistedBuffer(
        maxConversations = 16,
        historyStore = historyStorePathProducer(it),
        scope = scope,
        loggerClass = this::class.java,
      )
    }

  override fun getHistory(responseMode: ResponseMode): List<SmlConversation> = getOrComputeBuffer(responseMode).state.value

  override fun getHistoryCleared(): Flow<ResponseMode> =
    _historyCleared.mapNotNull {
      // Skips the initial null so subscribers see only real clears, never the starting state.
      it ?: return@mapNotNull null
      return@mapNotNull it.second
    }

  override fun getBuffer(responseMode: ResponseMode): ConversationBuffer = getOrComputeBuffer(responseMode)

  override fun clearHistory(responseMode: ResponseMode) {
    getOrComputeBuffer(responseMode).clear()
    // Emitted after clear() returns; tryEmit on a MutableStateFlow cannot fail, so the result is
    // not checked.
    _historyCleared.tryEmit(System.currentTimeMillis() to responseMode)
  }

  companion object {
    internal fun historyPathByResponseMode(responseMode: ResponseMode): Path {
      // The identifier is the lowercased enum name, so Agent resolves to
      // caches/gemini-agent-history.bin under the system directory.
      val geminiSystemHistoryPath = PathManager.getSystemDir().resolve("caches").resolve("gemini-${responseMode.identifier}-history.bin")

      // Chat keeps using the older history file while it is still readable
      return when (responseMode) {
        ResponseMode.Chat -> {
          val preGeminiSystemHistoryPath =
            PathManager
              .getSystemDir()
              .resolve("caches")
              .resolve("studio-bot-history.bin")

          // A missing file counts as unreadable, so a Chat history without the older file uses
          // caches/gemini-chat-history.bin.
          if (Files.isReadable(preGeminiSystemHistoryPath)) preGeminiSystemHistoryPath else geminiSystemHistoryPath
        }

        ResponseMode.Agent -> geminiSystemHistoryPath
      }
    }
  }
}
