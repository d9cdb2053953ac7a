/*
 * Turns the model's streamed Content items into SmlConversation response chunks for the chat
 * timeline, plus the helpers that build those chunks. toChunks reads each item once and routes it
 * by type: text goes through one ChatMarkdownChunker shared across the whole stream, while
 * thoughts, function calls and function responses each go through their own conversion extension.
 * The chunker is flushed only after the upstream flow completes. Tool responses get a decoded
 * image attachment, a guessed MIME type, pretty-printed single-line JSON and a status mapped onto
 * the chat event enum, and a session recorder stores compression summaries as timeline entries.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.guessToolResponseMimeType
import com.android.studio.ml.bot.parse.prettyPrintJsonFast
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.toToolExecutionStatus
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.google.common.annotations.VisibleForTesting
import kotlinx.coroutines.flow.Flow
import androidx.compose.runtime.mutableStateOf
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import org.jetbrains.compose.resources.decodeToImageBitmap

internal const val MAX_HISTORY_CHAR = 22000

/**
 * Shared generation settings for chat requests, passing true to ThinkingConfig.
 */
internal val CHAT_GENERATION_CONFIG = GenerationConfig(thinkingConfig = ThinkingConfig(true))

/** Creates the [SmlConversation.EndOfMessage] from the given [messageChunks]. */
@VisibleForTesting
internal fun createEndOfMessage(
  id: String,
  messageChunks: List<SmlConversation.ResponseChunk>,
  actions: List<ActionItem> = emptyList(),
  codeBlockMetadata: List<IntegrateCodeBlockMetadata> = emptyList(),
) =
  SmlConversation.EndOfMessage(
    id,
    SmlMetadata.NONE,
    messageChunks
      .filterIsInstance<SmlConversation.TextChunk>()
      .flatMap { it.topics }
      .distinct(),
    NameSuggestions.find(messageChunks),
    actions,
    codeBlockMetadata,
  )

/**
 * Splits a thought into an optional header and a body, for example "**Plan**\nRead the file" gives
 * header "Plan" and body "Read the file". Text without a bold first line keeps a null header.
 */
internal fun Content.Thought.toThoughtChunk(id: String, metadata: SmlMetadata): SmlConversation.ThoughtChunk {
  // If the thought starts with a bold header line ("**Title**"), that line
  // becomes the header and the remaining lines become the body.
  val firstLine = this.text.lineSequence().firstOrNull()
  // The length of at least 5 rejects lines such as "****", which would leave an empty title. Such
  // lines stay in the body instead. For empty text, lineSequence still yields one empty line, so
  // the header is null and the body is empty.
  val header =
    if (firstLine != null && firstLine.startsWith("**") && firstLine.endsWith("**") && firstLine.length >= 5) {
      // Strips the two-character markers on each side and then whitespace, so "** Plan **" becomes
      // "Plan".
      firstLine.substring(2, firstLine.length - 2).trim()
    } else {
      null
    }
  val body =
    if (header != null) {
      // Drops only the header line, so a thought made of just the header line gives an empty body.
      this.text.lineSequence().drop(1).joinToString("\n").trim()
    } else {
      this.text.trim()
    }
  return SmlConversation.ThoughtChunk(body, id, metadata, header)
}

/**
 * Requires tool to be a Tool and toolHandler a ToolHandler, since the casts throw
 * ClassCastException otherwise. The thought signature is carried on the chunk so it stays attached
 * to its call.
 */
internal fun Content.FunctionCall.toToolCallChunk(
  conversationId: String,
  metadata: SmlMetadata,
): SmlConversation.ResponseChunk =
  SmlConversation.ToolCallChunk(
    conversationId,
    id,
    tool as Tool<*>,
    toolHandler as ToolHandler,
    args,
    metadata,
    thoughtSignature,
  )

internal fun Content.FunctionCallResponse.toToolCallResponseChunk(
  id: String,
  metadata: SmlMetadata,
): SmlConversation.ResponseChunk {
  // A null blob gives no image. Otherwise the bytes are decoded right here into an already-Loaded
  // painter, so conversion does the decoding work rather than the UI. The attachment name and path
  // both come from the data's hash code.
  val resultAttachment =
    this.blob?.let {
      Attachment.InMemoryImage(
        it.data.hashCode().toString(),
        path = Path.of(it.data.hashCode().toString()),
        mimeType = it.mimeType,
        painter =
          mutableStateOf(
            LoadablePainter.Loaded(
              BitmapPainter(
                it.data.decodeToImageBitmap()
              ),
              it.data,
            )
          ),
      )
    }

  val responseText = this.textResponse
  val tool = call.tool as Tool<*>
  val toolName = tool.name
  val toolArgs = call.args
  // The MIME type is guessed from the response text together with the tool name and arguments. It
  // is then used both for formatting and as the chunk's responseMimeType.
  val mimeType =
    guessToolResponseMimeType(responseText, toolName, toolArgs)
  // A null text response becomes an empty string after skipping formatting.
  val text = responseText
    ?.let { formatToolCallResponse(it, mimeType) }
    ?: ""
  val toolExecutionStatus = status.toToolExecutionStatus()
  val response =
    if (toolExecutionStatus.isError) {
      Response.error(text, toolExecutionStatus)
    } else {
      Response.success(text, toolExecutionStatus)
    }
  return SmlConversation.ToolCallResponseChunk(
    conversationId = id,
    toolCallId = call.id,
    tool = tool,
    args = call.args,
    response = text,
    responseMimeType = mimeType,
    image = resultAttachment,
    metadata = metadata,
    toolCallMetadata =
      if (call.toolHandler is SingleFileEditHandler) {
        // Reads the edit handler's current state at conversion time. Only a DiffComputed state
        // contributes its diff, and any other state yields metadata with a null diff.
        val state = (call.toolHandler as SingleFileEditHandler).state.value
        ToolCallMetadata(
          (state as? SingleFileEditHandlerState.DiffComputed)?.diff?.diff
        )
      } else {
        // Handlers other than SingleFileEditHandler get default metadata.
        ToolCallMetadata()
      },
    responseStatus = status.toToolCallResponseStatus(),
    thoughtSignature = call.thoughtSignature,
    fileChanges = fileChanges,
  )
}

/**
 * Pretty-prints JSON only when it sits on one line after trailing whitespace is trimmed. For
 * example, "{\"a\":1}\n" is reformatted, while JSON that already spans lines, non-JSON text, or a
 * null MIME type is returned unchanged.
 */
internal fun formatToolCallResponse(text: String, mimeType: MimeType?): String =
  if (mimeType == MimeType.JSON && !text.trimEnd().contains("\n")) {
    prettyPrintJsonFast(text)
  } else {
    text
  }

/**
 * Maps each status to the chat event constant of the same name, with two exceptions noted below.
 * Because this when is an expression with no else branch, the compiler requires every Status
 * constant to be handled, so adding a Status constant means adding a branch here.
 */
internal fun Content.FunctionCallResponse.Status.toToolCallResponseStatus(): ChatBotEvent.ToolCallResponse.ToolCallResponseStatus =
  when (this) {
    Content.FunctionCallResponse.Status.OK ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.OK

    Content.FunctionCallResponse.Status.UNKNOWN_RESPONSE_STATUS ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.UNKNOWN_RESPONSE_STATUS

    Content.FunctionCallResponse.Status.ERR_IO_EXECPTION ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_IO_EXECPTION

    Content.FunctionCallResponse.Status.ERROR_OCCURRED ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERROR_OCCURRED

    Content.FunctionCallResponse.Status.ERR_FILE_NOT_FOUND ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_FILE_NOT_FOUND

    Content.FunctionCallResponse.Status.ERR_FILE_INACCESSIBLE ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_FILE_INACCESSIBLE

    Content.FunctionCallResponse.Status.ERR_FILE_NOT_IN_PROJECT ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_FILE_NOT_IN_PROJECT

    Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE

    Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_GIT_IGNORE ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE

    Content.FunctionCallResponse.Status.ERR_FILE_CRITIC_TIMED_OUT ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_FILE_CRITIC_TIMED_OUT

    Content.FunctionCallResponse.Status.ERR_FILE_IS_DIRECTORY ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_FILE_IS_DIRECTORY

    Content.FunctionCallResponse.Status.ERR_INVALID_LINE_RANGE ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_INVALID_LINE_RANGE

    // Both spellings of the I/O exception status end up as the same ERR_IO_EXECPTION event status.
    Content.FunctionCallResponse.Status.ERR_IO_EXCEPTION ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_IO_EXECPTION

    Content.FunctionCallResponse.Status.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus
        .ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE

    Content.FunctionCallResponse.Status.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT

    Content.FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERR_USER_REJECTED_PROPOSAL

    Content.FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.BUILD_FINISHED_SUCCESSFULLY

    Content.FunctionCallResponse.Status.BUILD_FINISHED_WITH_ERRORS ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.BUILD_FINISHED_WITH_ERRORS

    Content.FunctionCallResponse.Status.BUILD_FAILED ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.BUILD_FAILED

    Content.FunctionCallResponse.Status.BUILD_INTERRUPTED ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.BUILD_INTERRUPTED

    Content.FunctionCallResponse.Status.GRADLE_ERR_NO_MODULES ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.GRADLE_ERR_NO_MODULES

    Content.FunctionCallResponse.Status.GRADLE_ERR_NOT_ANDROID ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.GRADLE_ERR_NOT_ANDROID

    Content.FunctionCallResponse.Status.GRADLE_ERR_MODULE_NOT_FOUND ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.GRADLE_ERR_MODULE_NOT_FOUND

    Content.FunctionCallResponse.Status.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND

    Content.FunctionCallResponse.Status.GRADLE_ERR_VARIANT_NOT_FOUND ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.GRADLE_ERR_VARIANT_NOT_FOUND

    Content.FunctionCallResponse.Status.GRADLE_ERR_WRONG_ARTIFACT ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.GRADLE_ERR_WRONG_ARTIFACT

    Content.FunctionCallResponse.Status.GRADLE_ERR_MISSING_DATA ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.GRADLE_ERR_MISSING_DATA

    Content.FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL ->
      ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.MALFORMATTED_TOOL_CALL
    // These two statuses have no dedicated event constant and fold into the generic
    // ERROR_OCCURRED.
    Content.FunctionCallResponse.Status.INVALID_ARGUMENTS,
    Content.FunctionCallResponse.Status.INVALID_URL -> ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERROR_OCCURRED
  }

/** Converts the [Content] to [SmlConversation.ResponseChunk]s. */
internal fun Flow<Content>.toChunks(
  conversationId: String,
  metadata: MutableStateFlow<SmlMetadata>,
): Flow<SmlConversation.ResponseChunk> = flow {
  // Create a single chunker for the entire stream.
  val chunker = ChatMarkdownChunker()
  // Metadata is read fresh for each item, so a change to the state flow mid-stream applies to
  // items arriving after it, and the final flush uses the value current at completion.
  this@toChunks.collect { content ->
    val contentMetadata = metadata.value
    // Text items go to the shared chunker, which may hold partial text between items and emits
    // through this flow collector. The other branches emit exactly one chunk per item.
    when (content) {
      is Content.TextContent ->
        chunker.processResponse(
          this,
          content,
          conversationId,
          contentMetadata,
        )
      is Content.Thought ->
        this.emit(
          content
            .toThoughtChunk(conversationId, contentMetadata)
        )
      is Content.FunctionCall ->
        this.emit(
          content
            .toToolCallChunk(conversationId, contentMetadata)
        )
      is Content.FunctionCallResponse ->
        this.emit(
          content
            .toToolCallResponseChunk(
              conversationId,
              contentMetadata,
            )
        )
      // Signatures ride on the chunks they sign, and blobs come only inside tool responses.
      is Content.ThoughtSignature, is Content.BlobContent -> Unit
    }
  }

  // Flush any remaining text.
  chunker.onComplete(this, conversationId, metadata.value)
}

/**
 * Returns a recorder that, when context is compressed, appends the summary to this session and
 * then clears the session's running token count.
 */
internal fun Session.getContextCompressionRecorder() =
  ContextCompressionRecorder { summary, _, sourceEntry ->
    // The summary starts from the conversation the next entry came from, if known.
    val startFromConversationId =
      if (sourceEntry != null) {
        // Prefers the first non-null source among the entry's chunks, then falls back to the
        // entry's own source. If that source is not an SmlConversation, the id is null and no
        // summary is added.
        val source = sourceEntry.chunks.firstNotNullOfOrNull { it.source } ?: sourceEntry.source
        (source as? SmlConversation)?.conversationId
      } else {
        ""
      }

    // A missing source entry still records the summary, with an empty id. Only an entry whose
    // source is not an SmlConversation skips it, and the token count reset below runs in every
    // case.
    if (startFromConversationId != null) {
      this.addEntry(
        SmlConversation.SummaryChunk(
          summary,
          startFromConversationId,
          SmlMetadata.NONE,
        )
      )
    }

    // Reset the token count after compression.
    this.sessionInfo.totalTokenCount = 0
  }
