/*
 * Declares the contract for feeding a query, a prompt, a fixed response or an agent run into a
 * conversation, with each operation taking a shared SmlConversation flow and a ConversationBuffer.
 * The file also holds helpers that turn model Content into response chunks. toChunks is the main
 * path: it collects a Content flow, passes text through a ChatMarkdownChunker, and turns function
 * calls, call responses and thoughts into their matching chunks, stamping each with the current
 * value of a shared metadata state flow. createEndOfMessage closes a message by gathering topics,
 * name suggestions and the first traced metadata from its chunks.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow
import com.android.studio.ml.ChatBotEvent.ToolCallResponse.ToolCallResponseStatus
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.SmlConversation.EndOfMessage
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.SmlConversation.TextChunk
import com.android.studio.ml.SmlConversation.ThoughtChunk
import com.android.studio.ml.SmlConversation.ToolCallChunk
import com.android.studio.ml.SmlConversation.ToolCallResponseChunk
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.ThinkingConfig
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.common.annotations.VisibleForTesting
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/**
 * Each operation receives the flow and buffer from its caller rather than owning them, so several
 * calls can write into the same conversation.
 */
interface BotModel {
    /**
     * displayText defaults to the raw query, so the shown text and the sent text match unless a
     * caller overrides it; inlineReferenceRanges are TextRange values, which index into text.
     */
    suspend fun converseAndPersist(
        query: String,
        project: Project,
        contextDrawerState: ContextDrawerState?,
        modelProvider: ModelProvider,
        verifiedResponseHandler: VerifiedResponseHandler? = null,
        displayText: String = query,
        attachments: List<Attachment> = listOf(),
        inlineReferenceRanges: List<TextRange> = listOf(),
        config: GenerationConfig? = null,
        conversationFlow: MutableSharedFlow<SmlConversation>,
        conversationBuffer: ConversationBuffer,
        responseMode: ResponseMode,
    )

    /**
     * displayText defaults to the query string of the prompt's last message, which is evaluated
     * from the prompt argument at call time.
     */
    suspend fun converseAndPersistPrompt(
        prompt: Prompt,
        project: Project,
        modelProvider: ModelProvider,
        verifiedResponseHandler: VerifiedResponseHandler? = null,
        displayText: String = prompt.lastMessage().queryString(),
        config: GenerationConfig? = null,
        isMarkdown: Boolean = true,
        conversationFlow: MutableSharedFlow<SmlConversation>,
        conversationBuffer: ConversationBuffer,
        responseMode: ResponseMode,
    )

    /**
     * The default factory ignores everything but the id it is given and wraps the whole response
     * string in one TextChunk with SmlMetadata.NONE and no topics, so it produces a single chunk
     * rather than a stream.
     */
    suspend fun converseAndPersistWithResponse(
        query: String,
        response: String,
        config: GenerationConfig? = null,
        responseChunkFactory: (String) -> SmlConversation.ResponseChunk =
            { id ->
                SmlConversation.TextChunk(
                    response,
                    id,
                    SmlMetadata.NONE,
                    false,
                    emptyList(),
                )
            },
        conversationFlow: MutableSharedFlow<SmlConversation>,
        conversationBuffer: ConversationBuffer,
    )

    /**
     * Unlike the other operations, this one takes no GenerationConfig or ResponseMode; the display
     * text must be passed explicitly.
     */
    suspend fun runAgent(
        agent: Agent,
        project: Project,
        modelProvider: ModelProvider,
        displayText: String,
        attachments: List<Attachment> = listOf(),
        conversationFlow: MutableSharedFlow<SmlConversation>,
        conversationBuffer: ConversationBuffer,
    )
}

const val MAX_HISTORY_CHAR = 22000

private const val MARKDOWN_PARAGRAPH_DELIMITER = "\n\n"

/**
 * Shared config that asks for thoughts in the output; toChunks turns the resulting Content.Thought
 * items into ThoughtChunk values.
 */
val CHAT_GENERATION_CONFIG = GenerationConfig(
    thinkingConfig = ThinkingConfig(includeThoughts = true),
)

/** Inserts all missing fields in the metadata, the one being passed in may just contain some. */
private fun Map<String, Any>.toSmlMetadata(
    modelId: ModelId,
    agentTaskId: String,
): SmlMetadata {
    // The safe cast means a missing key, or a value of another type under "SML_METADATA", falls
    // back to SmlMetadata.NONE instead of throwing.
    var metadata = this["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE

    // Each field is filled only when it is null, so values already present win; for example,
    // metadata with modelId set but agentTaskId null gains only agentTaskId and modelProviderId.
    if (metadata.agentTaskId == null) {
        metadata = metadata.copy(agentTaskId = agentTaskId)
    }
    if (metadata.modelId == null) {
        metadata = metadata.copy(modelId = modelId.id)
    }
    if (metadata.modelProviderId == null) {
        metadata = metadata.copy(modelProviderId = modelId.providerName)
    }
    return metadata
}

/**
 * Builds the closing event for a message from its collected chunks; optional actions and code
 * block metadata pass through unchanged.
 */
@VisibleForTesting
fun createEndOfMessage(
    id: String,
    messageChunks: List<ResponseChunk>,
    actions: List<ActionItem> = emptyList(),
    codeBlockMetadata: List<IntegrateCodeBlockMetadata> = emptyList(),
): EndOfMessage {
    // Only TextChunk topics count, and distinct keeps first-seen order, so chunks with topics [a,
    // b] and [b, c] give [a, b, c].
    val topics = messageChunks.filterIsInstance<TextChunk>().flatMap { it.topics }.distinct()
    // Name suggestions are looked up across every chunk kind, not just text chunks.
    val postMessageNameSuggestions = NameSuggestions.find(messageChunks)

    // Metadata comes from the first chunk whose traceId is positive; an empty list, or one with no
    // traced chunk, yields SmlMetadata.NONE.
    return EndOfMessage(
        id,
        messageChunks.firstOrNull { it.metadata.traceId > 0 }?.metadata ?: SmlMetadata.NONE,
        topics,
        postMessageNameSuggestions,
        actions,
        codeBlockMetadata,
    )
}

/**
 * Converts a [Content] object to a [ThoughtChunk].
 */
fun Content.toThoughtChunk(id: String, metadata: SmlMetadata): ThoughtChunk {
    // lineSequence on empty text yields one empty line, so firstLine is "" in that case and the
    // subject check below rejects it.
    val firstLine = this.text.lineSequence().firstOrNull()
    // A subject is taken only when the first line is wrapped in double asterisks with at least one
    // character inside: "**Plan**" gives "Plan", "**a**" (length 5) gives "a", and "****" (length
    // 4) gives null.
    val subject = if (firstLine != null && firstLine.startsWith("**") && firstLine.endsWith("**") && firstLine.length >= 5) {
        firstLine.removePrefix("**").removeSuffix("**")
    } else {
        null
    }

    // The full text, including any subject line, is kept in the chunk; subject is a separate
    // extracted field.
    return ThoughtChunk(
        text = this.text,
        conversationId = id,
        metadata = metadata,
        subject = subject,
    )
}

/**
 * Converts a [Content.FunctionCall] object to a [ToolCallChunk].
 */
fun Content.FunctionCall.toToolCallChunk(
    id: String,
    metadata: SmlMetadata,
): ResponseChunk =
    ToolCallChunk(
        conversationId = id,
        tool = this.tool as Tool<*>,
        toolHandler = this.toolHandler as ToolHandler,
        args = this.args,
        metadata = metadata,
    )

/**
 * Converts a [Content.FunctionCallResponse] object to a [ToolCallResponseChunk].
 */
fun Content.FunctionCallResponse.toToolCallResponseChunk(
    id: String,
    metadata: SmlMetadata,
): ResponseChunk = ToolCallResponseChunk(
    conversationId = id,
    tool = this.call.tool as Tool<*>,
    args = this.call.args,
    response = this.response,
    metadata = metadata,
    responseStatus = this.status.toToolCallResponseStatus(),
)

/**
 * Converts a [Content.FunctionCallResponse.Status] to a [ToolCallResponseStatus].
 */
fun Content.FunctionCallResponse.Status.toToolCallResponseStatus(): ToolCallResponseStatus =
    when (this) {
        // Maps each status to the same-named ToolCallResponseStatus; because this when is an
        // expression with no else branch, adding a constant to the source status type stops
        // compilation until a mapping is added here.
        Content.FunctionCallResponse.Status.OK -> ToolCallResponseStatus.OK
        Content.FunctionCallResponse.Status.UNKNOWN_RESPONSE_STATUS ->
            ToolCallResponseStatus.UNKNOWN_RESPONSE_STATUS
        Content.FunctionCallResponse.Status.ERROR_OCCURRED ->
            ToolCallResponseStatus.ERROR_OCCURRED
        Content.FunctionCallResponse.Status.ERR_FILE_NOT_FOUND ->
            ToolCallResponseStatus.ERR_FILE_NOT_FOUND
        Content.FunctionCallResponse.Status.ERR_FILE_INACCESSIBLE ->
            ToolCallResponseStatus.ERR_FILE_INACCESSIBLE
        Content.FunctionCallResponse.Status.ERR_FILE_NOT_IN_PROJECT ->
            ToolCallResponseStatus.ERR_FILE_NOT_IN_PROJECT
        Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
            ToolCallResponseStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
        Content.FunctionCallResponse.Status.ERR_IO_EXECPTION ->
            ToolCallResponseStatus.ERR_IO_EXECPTION
        Content.FunctionCallResponse.Status.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
            ToolCallResponseStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
        Content.FunctionCallResponse.Status.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
            ToolCallResponseStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT
        Content.FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL ->
            ToolCallResponseStatus.ERR_USER_REJECTED_PROPOSAL
        Content.FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY ->
            ToolCallResponseStatus.BUILD_FINISHED_SUCCESSFULLY
        Content.FunctionCallResponse.Status.BUILD_FINISHED_WITH_ERRORS ->
            ToolCallResponseStatus.BUILD_FINISHED_WITH_ERRORS
        Content.FunctionCallResponse.Status.BUILD_FAILED ->
            ToolCallResponseStatus.BUILD_FAILED
        Content.FunctionCallResponse.Status.BUILD_INTERRUPTED ->
            ToolCallResponseStatus.BUILD_INTERRUPTED
        Content.FunctionCallResponse.Status.GRADLE_ERR_NO_MODULES ->
            ToolCallResponseStatus.GRADLE_ERR_NO_MODULES
        Content.FunctionCallResponse.Status.GRADLE_ERR_NOT_ANDROID ->
            ToolCallResponseStatus.GRADLE_ERR_NOT_ANDROID
        Content.FunctionCallResponse.Status.GRADLE_ERR_MODULE_NOT_FOUND ->
            ToolCallResponseStatus.GRADLE_ERR_MODULE_NOT_FOUND
        Content.FunctionCallResponse.Status.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
            ToolCallResponseStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
        Content.FunctionCallResponse.Status.GRADLE_ERR_VARIANT_NOT_FOUND ->
            ToolCallResponseStatus.GRADLE_ERR_VARIANT_NOT_FOUND
        Content.FunctionCallResponse.Status.GRADLE_ERR_WRONG_ARTIFACT ->
            ToolCallResponseStatus.GRADLE_ERR_WRONG_ARTIFACT
        Content.FunctionCallResponse.Status.GRADLE_ERR_MISSING_DATA ->
            ToolCallResponseStatus.GRADLE_ERR_MISSING_DATA
        Content.FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL ->
            ToolCallResponseStatus.MALFORMATTED_TOOL_CALL
    }

/**
 * Converts a [Flow] of [Content] objects to a [Flow] of [ResponseChunk] objects.
 */
fun Flow<Content>.toChunks(
    conversationId: String,
    metadata: MutableStateFlow<SmlMetadata>,
): Flow<ResponseChunk> = flow {
    // A new chunker is made per collection, so any text it buffers belongs to this one collection
    // and is never shared between collectors.
    val markdownChunker = ChatMarkdownChunker()
    // Elements are handled in arrival order, and metadata.value is read again for each one, so an
    // update to the state flow mid-stream affects only later chunks. Text goes to the chunker,
    // which emits through this flow collector. The other kinds are emitted directly. A
    // ThoughtSignature raises IllegalStateException, which ends the flow.
    collect { contentChunk ->
        when (contentChunk) {
            is Content.TextContent -> markdownChunker.processResponse(
                chunkCollector = this@flow,
                chunk = contentChunk,
                conversationId = conversationId,
                metadata = metadata.value
            )

            else -> emit(
                when (contentChunk) {
                    is Content.FunctionCall -> contentChunk.toToolCallChunk(conversationId, metadata.value)
                    is Content.FunctionCallResponse -> contentChunk.toToolCallResponseChunk(conversationId, metadata.value)
                    is Content.Thought -> contentChunk.toThoughtChunk(conversationId, metadata.value)
                    is Content.ThoughtSignature -> error("Unexpected ThoughtSignature chunk")
                    is Content.TextContent -> error("Not possible")
                }
            )
        }
    }

    // Runs only after the upstream completes normally, which lets the chunker emit whatever text
    // it still holds; if the upstream throws, this line is skipped. It uses the metadata value
    // current at completion.
    markdownChunker.onComplete(this@flow, conversationId = conversationId, metadata = metadata.value)
}
