/*
 * Builds file-backed conversation buffers and converts conversations to and from a stream of
 * length-delimited BotHistoryEntry protobuf messages. newPersistedBuffer reads the stored state
 * first, seeds the buffer with it and only then starts the persister on the buffer's state flow.
 * Reading returns an empty list on any read or conversion failure, and closes a trailing
 * conversation that lacks an end-of-message entry.
 */
@file:JvmName("HistoryManagerKt")

package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlConversation.EndOfMessage
import com.android.studio.ml.SmlConversation.Request
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.proto.BotHistoryEntry
import com.intellij.openapi.diagnostic.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
fun newPersistedBuffer(
  maxConversations: Int,
  historyStore: Path,
  scope: CoroutineScope,
  loggerClass: Class<*>,
): ConversationBuffer {
  val logger = Logger.getInstance(loggerClass)
  return HistoryPersister(
    persisterName = "ChatConversation",
    serializer = ::serializeConversations,
    deserializer = { deserializeConversations(it, logger) },
    historyStore = historyStore,
  ).let { persistedHistory ->
    val initialHistory = persistedHistory.readPersistedState()
    val buffer = ConversationBuffer(maxConversations = maxConversations, initialHistory = initialHistory)
    persistedHistory.launchPersister(scope, buffer.state)
    buffer
  }
}

// e.g. "chat" or "agent"
internal val ResponseMode.identifier: String
  get() = name.lowercase(Locale.US)

@VisibleForTesting
fun serializeConversations(
  entries: List<SmlConversation>,
  output: BufferedOutputStream,
) {
  // Entries whose conversion yields null are dropped; each remaining one gets a varint length
  // prefix so the reader can split the stream back into messages.
  entries.mapNotNull { it.toProto() }.forEach {
    it.writeDelimitedTo(output)
  }
}

@VisibleForTesting
fun deserializeConversations(
  input: BufferedInputStream,
  logger: Logger?,
): List<SmlConversation> {
  val entries = mutableListOf<BotHistoryEntry>()
  try {
    // Reads until no bytes remain; a truncated or corrupt record makes parseDelimitedFrom throw an
    // IOException, which discards the whole history, not just that record.
    while (input.available() > 0) {
      entries.add(BotHistoryEntry.parseDelimitedFrom(input))
    }
  } catch (ioe: IOException) {
    logger?.warn("Unexpected error reading persisted conversation history", ioe)
    return emptyList()
  }

  if (entries.isEmpty()) {
    logger?.info("Persisted conversation history is empty")
    return emptyList()
  }

  // If the last stored entry is a request or chunk, a synthetic end-of-message for the same
  // conversation id is appended so the rebuilt conversation is closed.
  entries.lastOrNull()?.let {
    if (it.kind != BotHistoryEntry.EntryKind.END_OF_MESSAGE) {
      BotHistoryProto.makeChunkProto(
        EndOfMessage(
          conversationId = it.conversationId,
          metadata = SmlMetadata.NONE,
          actions = emptyList(),
          nameSuggestions = null,
        ),
      )?.let { message ->
        entries.add(message)
      }
    }
  }

  // Any exception while rebuilding conversations yields an empty list rather than a partial one.
  return try {
    entries.mapNotNull { BotHistoryProto.makeSmlConversation(it) }.toList()
  } catch (e: Exception) {
    logger?.warn("Unexpected error parsing persisted conversation history", e)
    emptyList()
  }
}

/**
 * Requests and response chunks use separate builders; either may return null, and
 * serializeConversations skips those.
 */
private fun SmlConversation.toProto(): BotHistoryEntry? =
  when (this) {
    is Request -> BotHistoryProto.makeRequestProto(this)
    is ResponseChunk -> BotHistoryProto.makeChunkProto(this)
  }
