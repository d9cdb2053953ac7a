package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.history.HistoryPersister
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.TopicRecognizer
import com.android.studio.ml.util.ContentUtils
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.VisibleForTesting

const val MAX_HISTORY_CHAR = 22_000

/**
 * Returns the file that stores the chat history. The pre-Gemini history file is used while it is
 * still readable, otherwise the Gemini history file is used.
 */
@VisibleForTesting
fun historyStorePath(): Path {
  val preGeminiSystemHistoryPath =
    Paths.get(PathManager.getSystemPath())
      .resolve("caches")
      .resolve("studio-bot-history.bin")
  val geminiSystemHistoryPath =
    Paths.get(PathManager.getSystemPath())
      .resolve("caches")
      .resolve("gemini-chat-history.bin")
  // The pre-Gemini file wins while it is readable, so existing history keeps being read and
  // written there instead of starting empty in the new file.
  return if (Files.isReadable(preGeminiSystemHistoryPath)) preGeminiSystemHistoryPath
  else geminiSystemHistoryPath
}

/**
 * Creates a buffer of conversations, initialized from the state stored in [historyStore]. The
 * buffer's state is persisted to [historyStore] by a persister launched in [scope].
 */
fun newPersistedBuffer(
  maxConversations: Int = 16,
  historyStore: Path = historyStorePath(),
  scope: CoroutineScope,
): ConversationBuffer {
  val historyPersister = HistoryPersister(historyStore)
  // Stored state is read before the persister starts, so the buffer opens with the saved
  // conversations and the first write cannot overwrite them with an empty state.
  val history = historyPersister.readPersistedState()
  val buffer = ConversationBuffer(maxConversations, history)
  // The persister follows buffer.state, so every later buffer change is written to historyStore.
  historyPersister.launchPersister(scope, buffer.state)
  return buffer
}

/**
 * All pending chunks become one model message. An empty list adds no message. Chunk types other
 * than text and code are logged and left out.
 */
internal fun PromptBuilder.appendChunksFrom(conversationEvents: MutableList<SmlConversation>): Unit {
  if (conversationEvents.isNotEmpty()) {
    modelMessage {
      conversationEvents.forEach {
        when (it) {
          is SmlConversation.TextChunk -> text(it.text, emptyList())
          is SmlConversation.CodeChunk -> code(it.text, it.language, emptyList())
          else ->
            Logger.getInstance(BotModel::class.java)
              .warn("Unsupported chunk type: ${it::class.simpleName}")
        }
      }
    }
    // Clearing stops the next call from appending the same chunks again.
    conversationEvents.clear()
  }
}

/** Converts this text content into a response chunk, parsing code blocks with [parser]. */
fun Content.TextContent.parseToChunk(parser: BotCodeParser): SmlConversation.ResponseChunk {
  val smlMetadata = metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE

  // A blocking citation replaces the whole content and takes priority over the verified flag.
  if (citations.any { it.action == CitationAction.BLOCK }) {
    return SmlConversation.BlockedCodeChunk(smlMetadata)
  }

  // Comparing with true treats a missing or non-Boolean value as unverified.
  val isVerified = metadata["IS_VERIFIED_RESPONSE"] == true

  return when {
    // Verified text is kept as plain text, even when it starts with a code fence.
    isVerified -> SmlConversation.TextChunk(text, smlMetadata, isVerified)
    text.startsWith("```") -> {
      val (code, language) = ContentUtils.getCodeAndLanguage(text, false)
      parser.parseCode(code, language, smlMetadata)
    }
    else -> SmlConversation.TextChunk(text, smlMetadata, false, TopicRecognizer.find(text))
  }
}

@VisibleForTesting
fun createEndOfMessage(
  messageChunks: List<SmlConversation.ResponseChunk>
): SmlConversation.EndOfMessage {
  // Topics come only from text chunks, with duplicates dropped in first-seen order.
  val topics =
    messageChunks.filterIsInstance<SmlConversation.TextChunk>().flatMap { it.topics }.distinct()
  val nameSuggestions = NameSuggestions.find(messageChunks)

  // The first chunk with a positive traceId supplies the metadata, otherwise NONE.
  val metadata =
    messageChunks
      .firstOrNull { it.metadata.traceId > 0 }
      ?.metadata
      ?: SmlMetadata.NONE

  return SmlConversation.EndOfMessage(metadata, topics, nameSuggestions)
}
