package com.android.studio.ml.bot

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import org.jetbrains.annotations.VisibleForTesting
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.history.HistoryPersister
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.TopicRecognizer
import com.android.studio.ml.util.ContentUtils
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope

/**
 * Interface for the chat bot model.
 *
 * Implementations send user queries to a model and keep the history of the conversation, which is
 * fed back to the model together with new queries and context to provide the impression of a
 * conversation.
 */
interface BotModel {

  /**
   * History of the conversation, each consecutive pair is the request from the user and the
   * response from the model
   */
  val history: List<SmlConversation>

  /**
   * Emits a Unit value when the conversation history is cleared. This serves as a notification to
   * the View of the BotModel having cleared the history to be reflected in the UI.
   */
  val historyCleared: Flow<Unit>

  /**
   * Emits a simple conversation for each query from the user. The goal of this is to populate our
   * simple [history], which can then be used to create up a first-class StudioBot conversation
   * object for [StudioBot] to access.
   */
  val conversationFlow: SharedFlow<SmlConversation>

  /**
   * Entry point from the View for the User's query to be sent to the [modelProvider] and update the
   * history in the BotModel. It supplies the raw query along with other necessary information to
   * create a prompt and receive a streaming response from the [modelProvider] in response.
   *
   * @param query The query from the user
   * @param project The current Project
   * @param modelProvider The [ModelProvider] that will provide the response.
   * @param botCodeParser The [BotCodeParser] that can parse multiple messages to create markdown
   *   code blocks.
   * @param verifiedResponseHandler An optional [VerifiedResponseHandler] that allows callers to
   *   intercept the request before it is sent to SML.
   * @param attachments A (optional) list of attachments to be included with the query. Only images
   *   will be sent. Attachments of other types will be ignored.
   */
  suspend fun converseAndPersist(
    query: String,
    project: Project,
    modelProvider: ModelProvider,
    botCodeParser: BotCodeParser,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    attachments: List<Attachment> = emptyList(),
  )

  /**
   * Converse persist which uses a pre constructed prompt for the query.
   *
   * @param prompt The prompt object used for the request.
   * @param modelProvider The [ModelProvider] that will provide the response.
   * @param botCodeParser The [BotCodeParser] that can parse multiple messages to create markdown
   *   code blocks.
   * @param verifiedResponseHandler An optional [VerifiedResponseHandler] that allows callers to
   *   intercept the request before it is sent to SML.
   * @param displayText Optional text to show in the UI bubble. If not specified, the query text is
   *   used.
   */
  suspend fun converseAndPersist(
    prompt: Prompt,
    modelProvider: ModelProvider,
    botCodeParser: BotCodeParser,
    isMarkdown: Boolean,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    displayText: String = queryString(prompt.lastMessage()),
  )

  /**
   * Used by callers to persist model responses to the history in the BotModel. This introduces an
   * API to persist responses into the timeline UI that the likes of genuine model responses go
   * through.
   *
   * @param query the query String associated with the response.
   * @param response the response to persist.
   * @param responseChunkFactory an optional factory for creating specific ResponseChunk subclasses
   *   to support adding a different type of response to the timeline.
   */
  suspend fun converseAndPersist(
    query: String,
    response: String,
    responseChunkFactory: () -> SmlConversation.ResponseChunk = {
      SmlConversation.TextChunk(response, SmlMetadata.NONE, false, emptyList())
    },
  )

  /**
   * Run hallucination detector on a model response. Will run asynchronously and add a hallucination
   * score indicator to the response.
   *
   * @param project The project for this prompt.
   * @param responseChunks The model's response chunks.
   */
  fun runHallucinationDetector(
    project: Project,
    responseChunks: List<SmlConversation.ResponseChunk>,
  )

  /** Generate a prompt from the conversation history, context data, query and attachments */
  @VisibleForTesting
  fun makePrompt(project: Project, query: String, attachments: List<Attachment>): Prompt {
    val context = ChatContextProvider.getContext(project)
    // This runs only when JVM assertions are enabled: either context sharing is on for the
    // project, or no context piece reports files it used.
    assert(
      service<StudioBotAppSettings>().isContextSharingEnabled(project) ||
        context.none { it.filesUsed.isNotEmpty() }
    )
    val promptBuilder = PromptBuilderImpl(project)

    // Only file pieces and text pieces are sent; any other piece type is dropped by the filters.
    // When there is no context at all, the prompt gets no context section.
    if (context.isNotEmpty()) {
      val files = context.filterIsInstance<ChatContextProvider.FileContextPiece>()
      val info = context.filterIsInstance<ChatContextProvider.TextContextPiece>()
      promptBuilder.context {
        files(files.map { it.file })
        info.forEach { text(it.text, it.filesUsed) }
      }
    }

    // Model chunks are buffered and flushed at the next Request or EndOfMessage, so each model
    // turn lands in the prompt before the following user message. Verified text chunks are never
    // buffered, so they never reach the prompt.
    val models = arrayListOf<SmlConversation>()
    history.forEach {
      when (it) {
        is SmlConversation.Request -> {
          // This might have buffered model messages, which we need to first flush.
          promptBuilder.appendChunksFrom(models)

          promptBuilder.userMessage { text(it.text) }
        }
        // Buffer model chunks while we walk through the list.
        is SmlConversation.TextChunk -> if (!it.verified) models.add(it)
        is SmlConversation.CodeChunk -> models.add(it)
        is SmlConversation.EndOfMessage ->
          // Flush buffered messages.
          promptBuilder.appendChunksFrom(models)
      }
    }
    // Add the final user message.
    promptBuilder.userMessage {
      // The query text comes before any attachment blobs in the final user message. When the
      // attachment list is empty, the message holds only the text.
      text(query)
      for (attachment in attachments) {
        // An InMemoryImage is cast to Loaded without a check, so an attachment that is not loaded
        // throws ClassCastException here instead of being skipped.
        when (attachment) {
          is Attachment.InMemoryImage -> {
            // Inline images with the prompt.
            blob(
              (attachment.painter.value as LoadablePainter.Loaded).imageBytes,
              attachment.mimeType,
              metadata =
                mapOf(
                  "AttachmentPainter" to (attachment.painter.value as LoadablePainter.Loaded).painter,
                  "AttachmentId" to attachment.id,
                  "AttachmentPath" to attachment.path,
                ),
            )
          }
          is Attachment.Image -> {
            // Only image attachments that have already been loaded are inlined; others are skipped.
            if (attachment.painter.value is LoadablePainter.Loaded) {
              val loaded = attachment.painter.value
              // The painter value is read a second time into a local so it can be smart-cast. The
              // check throws IllegalStateException if the value is no longer Loaded on that second
              // read.
              check(loaded is LoadablePainter.Loaded) { "Only loaded images can be serialized." }
              blob(
                loaded.imageBytes,
                attachment.mimeType,
                metadata =
                  mapOf(
                    "AttachmentPainter" to loaded.painter,
                    "AttachmentId" to attachment.id,
                    "AttachmentPath" to attachment.path,
                  ),
              )
            } else {
              val logger = Logger.getInstance(PromptBuilder.UserMessageBuilder::class.java)
              logger.info("Ignoring non-loaded image attachment:\n${attachment}")
            }
          }
          else -> {
            // Attachment types other than images are logged and left out, so the request still
            // goes through without them.
            val logger = Logger.getInstance(PromptBuilder.UserMessageBuilder::class.java)
            logger.info("Ignoring unsupported attachment: $attachment")
          }
        }
      }
    }

    // Building happens only after the final user message is added, so the file check below sees
    // every message.
    val builtPrompt = promptBuilder.build()

    // Files can enter the prompt in two ways: through a chunk's filesUsed, or through a context
    // message's file list. Both are checked.
    val usedAnyFiles =
      builtPrompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          message is Prompt.ContextMessage && message.files.isNotEmpty()
      }

    // This check runs on every build, unlike the assert above, so a prompt that uses any file
    // while context sharing is not allowed fails here with IllegalStateException instead of being
    // returned.
    if (usedAnyFiles && !StudioBot.getInstance().isContextAllowed(project)) {
      error(
        "User has not enabled context sharing. This setting must be checked before building a prompt " +
          "that used any files as context."
      )
    }

    return builtPrompt
  }

  /** Clears the history in the BotModel and notify View to clear its chat list */
  fun clearHistory()
}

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
