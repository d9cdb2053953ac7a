/*
 * Builds the model prompt for one chat turn from the user's query, the stored conversation
 * history, context-provider output, user attachments, images and terminal contents. makePrompt
 * drives the whole flow: it gathers and filters context, then writes messages into one
 * PromptBuilder in a fixed order. That order is the context message, then rules, then a summary,
 * then the replayed history, then a final user message holding images, terminal text and the
 * query. The private helpers either feed that builder or shorten old tool traffic in the history.
 * Two guards throw if file content would be sent while context sharing is off.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.QueryReference
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.prompting.toContextFileOrNull
import com.android.studio.ml.prompting.toRemoteContextOrNull
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import kotlin.math.max

/**
 * Stateless; every call creates its own PromptBuilderImpl, so calls do not share prompt state.
 */
object ChatPromptMaker {

    /**
     * Suspends only because terminal contents are read on the EDT. It throws
     * IllegalStateException, through error, when files reach the prompt while context sharing is
     * not allowed.
     */
    suspend fun makePrompt(
        project: Project,
        query: String,
        history: List<SmlConversation>,
        contextDrawerState: ContextDrawerState?,
        imageAttachments: List<ImageAttachment>,
    ): Prompt {
        // With the attachment flag on and a drawer state present, only the drawer's providers are
        // asked. Otherwise every registered ChatContextProvider is asked and the results are
        // flattened into one list.
        val providerContexts =
            if (StudioBotFlags.instance.isContextAttachmentEnabled && contextDrawerState != null) {
                contextDrawerState.getContextFromProviders(project)
            } else {
                ChatContextProvider.providers.flatMap { it.getContext(project) }
            }
        val contexts =
            providerContexts.also {
                // First guard, run before anything is built: any LocalFileAttachment, or any text
                // chunk that lists used files, is rejected when sharing is disabled for this
                // project.
                val isContextSharingDisabled = StudioBotAppSettings.getInstance().isContextSharingEnabled(project).not()
                if (isContextSharingDisabled && it.any { attachment ->
                    (attachment is LocalFileAttachment) || ((attachment is Attachment.Text) && attachment.filesUsed.isNotEmpty())
                }
                ) {
                    error("Files were attached by context providers despite context-sharing being disabled")
                }
            }

        // One provider list is split by attachment type. Images are not put in the context block;
        // they go into the final user message.
        val currentFileContext = contexts.filterIsInstance<Attachment.TextFile>()
        val imageContexts = contexts.filterIsInstance<ImageAttachment>()
        val contextChunksToInclude = contexts.filterIsInstance<Attachment.Text>()
        val ruleContexts = contexts.filterIsInstance<Attachment.Rule>()
        // User attachments count only when the flag is on and a drawer exists. Text files are kept
        // and folders are expanded into their text files; any other kind is dropped. The filter
        // and mapNotNull below apply to the result of the whole if/else, so files excluded by the
        // AI-exclusion service, and files that cannot be converted, are removed.
        val userAttachedContexts = if (StudioBotFlags.instance.isContextAttachmentEnabled && contextDrawerState != null) {
            contextDrawerState.userAttachments?.flatMap {
                when (it) {
                    is Attachment.TextFile -> listOf(it)
                    is Attachment.Folder -> it.textFileAttachments
                    else -> listOf()
                }
            }
                ?: listOf()
        } else {
            listOf()
        }
            .filter {
                StudioBot.getInstance().aiExcludeService(project).isFileExcluded(it.path).not()
            }
            .mapNotNull {
                it.toContextFileOrNull(project)
            }

        // Metrics are logged before the prompt is built, so they are reported even if a later
        // guard throws.
        reportContextMetrics(currentFileContext, userAttachedContexts)

        // Remote contexts and terminals are read from the drawer's user attachments whether or not
        // the attachment flag is on. With no drawer, they get an empty list and null.
        val remoteContexts = getRemoteContexts(contextDrawerState?.userAttachments ?: listOf())
        val terminalContents = getTerminals(project, contextDrawerState?.userAttachments)

        val promptBuilder = PromptBuilderImpl(project)
        // A context message is added only if at least one of these four lists has entries. Entries
        // whose conversion returns null are dropped one by one.
        if (
            contextChunksToInclude.isNotEmpty() ||
            currentFileContext.isNotEmpty() ||
            remoteContexts.isNotEmpty() ||
            userAttachedContexts.isNotEmpty()
        ) {
            promptBuilder.context {
                for (textFile in currentFileContext) {
                    textFile.toContextFileOrNull(project)?.let { file(it) }
                }
                for (textContext in contextChunksToInclude) {
                    text(textContext.text, textContext.filesUsed)
                }
                for (contextFile in userAttachedContexts) {
                    file(contextFile)
                }
                for (remote in remoteContexts) {
                    remoteContext(remote)
                }
            }
        }
        // Rule texts are grouped into one rule message, carrying no file references.
        if (ruleContexts.isNotEmpty()) {
            promptBuilder.ruleMessage {
                for (rule in ruleContexts) {
                    text(rule.text, emptyList())
                }
            }
        }
        // This call must come after the context and rule messages, because it may add the summary
        // user message itself. The index it returns is where history replay begins.
        val startIndex: Int = pruneHistoryToLastSummary(promptBuilder, history)

        val shouldPrune = StudioBotFlags.instance.isRemoveRedundantToolCalls
        // With pruning off, the set stays empty and getArgs and the response branches pass
        // everything through unchanged.
        val lastToolCallIds = if (shouldPrune) findLastToolCallIds(history, startIndex) else emptySet<String>()

        // Buffers model messages so that they can all be combined into a single model message
        val modelMessageBuffer = mutableListOf<SmlConversation>()
        // Text and code chunks are buffered, and any other message kind first flushes the buffer.
        // So consecutive model output becomes a single model message, placed before the next user
        // turn or function call.
        for (i in startIndex..<history.size) {
            val chunk = history[i]
            when (chunk) {
                is SmlConversation.Request -> {
                    appendModelMessageChunks(promptBuilder, modelMessageBuffer)
                    modelMessageBuffer.clear()
                    promptBuilder.userMessage {
                        text(chunk.text, emptyList())
                    }
                }
                is SmlConversation.TextChunk -> {
                    // Text chunks marked verified are never replayed to the model.
                    if (!chunk.verified) {
                        modelMessageBuffer.add(chunk)
                    }
                }

                is SmlConversation.CodeChunk -> {
                    modelMessageBuffer.add(chunk)
                }

                is SmlConversation.ToolCallChunk -> {
                    appendModelMessageChunks(promptBuilder, modelMessageBuffer)
                    modelMessageBuffer.clear()
                    // Arguments of older write_file calls may be shortened, as getArgs describes.
                    val args = getArgs(shouldPrune, chunk.tool.name, chunk.toolCallId, lastToolCallIds, chunk.args)
                    promptBuilder.functionCall(chunk.tool.name, args, chunk.thoughtSignature, chunk)
                }
                    is SmlConversation.ToolCallResponseChunk -> {
                    appendModelMessageChunks(promptBuilder, modelMessageBuffer)
                    modelMessageBuffer.clear()
                    // Only the most recent response per deduplication key keeps its full text.
                    // Older ones are replaced by a retrieval marker if they are long enough.
                    if (shouldPrune && !lastToolCallIds.contains(chunk.toolCallId)) {
                        promptBuilder.functionResponse(chunk.tool.name, getOmittedResultDescription(chunk.toolCallId, chunk.response), chunk)
                    } else {
                        promptBuilder.functionResponse(chunk.tool.name, chunk.response, chunk)
                    }
                    // An image returned by a tool becomes a separate user message placed after the
                    // function response.
                    if (chunk.image != null) {
                        promptBuilder.addImageFromToolCallResponse(chunk.image, chunk)
                    }
                }

                is SmlConversation.ToolCallWithResponseChunk -> {
                    // This chunk holds both halves of a tool exchange, so it emits a call and then
                    // a response, using the same pruning rules as the separate chunk kinds.
                    appendModelMessageChunks(promptBuilder, modelMessageBuffer)
                    modelMessageBuffer.clear()
                    val args = getArgs(shouldPrune, chunk.tool.name, chunk.toolCallId, lastToolCallIds, chunk.args)
                    promptBuilder.functionCall(chunk.tool.name, args, chunk.thoughtSignature, chunk)
                    
                    if (shouldPrune && !lastToolCallIds.contains(chunk.toolCallId)) {
                        promptBuilder.functionResponse(chunk.tool.name, getOmittedResultDescription(chunk.toolCallId, chunk.response), chunk)
                    } else {
                        promptBuilder.functionResponse(chunk.tool.name, chunk.response, chunk)
                    }
                    
                    if (chunk.image != null) {
                        promptBuilder.addImageFromToolCallResponse(chunk.image, chunk)
                    }
                }

                is SmlConversation.EndOfMessage -> {
                    // Marks the end of one model turn; the buffered chunks are written as a single
                    // model message.
                    appendModelMessageChunks(promptBuilder, modelMessageBuffer)
                    modelMessageBuffer.clear()
                }

                is SmlConversation.SummaryChunk, is SmlConversation.AgentChangesSummaryChunk -> Unit

                is SmlConversation.ErrorChunk,
                is SmlConversation.BlockedCodeChunk,
                is SmlConversation.ThoughtChunk,
                is SmlConversation.CitationsChunk,
                is SmlConversation.FileUsageChunk -> Unit
            }
        }
        // Model chunks still in the buffer when the loop ends, without a later Request, tool chunk
        // or EndOfMessage, are not written. Images from providers come before images the user
        // attached, then terminal text, and the query goes last.
        promptBuilder.userMessage {
            for (image in imageContexts + imageAttachments) {
                imageAttachment(image)
            }
            terminalAttachment(terminalContents)
            text(query, emptyList())
        }

        val prompt = promptBuilder.build()

        // Second guard, on the finished prompt: it looks for any chunk that used files, or any
        // context file the user did not attach personally.
        val anyFilesUsedOrSent = prompt.messages.any {
            it.chunks.any { it.filesUsed.isNotEmpty() } || (it as? Prompt.ContextMessage)?.files?.any { !it.attachedByUser } == true
        }

        if (anyFilesUsedOrSent && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
            error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
        }

        return prompt
    }

    /**
     * Example: with pruning on, for an older write_file call with id "7", a "text" argument of 500
     * characters is replaced by a marker naming history:text:7. The latest call for each key and
     * every other tool keep their arguments as given.
     */
    private fun getArgs(
        shouldPrune: Boolean,
        toolName: String,
        toolCallId: String,
        lastToolCallIds: Set<String>,
        args: Map<String, Any>,
    ): Map<String, Any> {
        val isLastToolCall = lastToolCallIds.contains(toolCallId)
        return if (shouldPrune && !isLastToolCall && toolName == "write_file") {
            // Works on a copy, so the map stored in the history chunk is not changed.
            val mutableArgs = args.toMutableMap()
            val textValue = mutableArgs["text"]
            if (textValue != null) {
                val description = "text:" + toolCallId
                mutableArgs["text"] = getOmittedResultDescription(description, textValue.toString())
            }
            mutableArgs
        } else {
            args
        }
    }

    /**
     * Walks backward from the end and stops at startIndex, so the first id seen for each
     * deduplication key is the latest one. Example: read_file(A) id1, write_file(A) id2,
     * read_file(A) id3 all share the key (file_content, A), so only id3 is kept. A call and its
     * response share an id, so the pair stays together.
     */
    private fun findLastToolCallIds(
        history: List<SmlConversation>,
        startIndex: Int,
    ): Set<String> {
        val lastToolCallIds = mutableSetOf<String>()
        val seenToolCalls = mutableSetOf<Pair<String, String>>()

        for (i in history.indices.reversed()) {
            if (i < startIndex) break

            val chunk = history[i]
            
            val toolName = when (chunk) {
                is SmlConversation.ToolCallChunk -> chunk.tool.name
                is SmlConversation.ToolCallResponseChunk -> chunk.tool.name
                is SmlConversation.ToolCallWithResponseChunk -> chunk.tool.name
                else -> null
            }
            val args: Map<String, Any>? = when (chunk) {
                is SmlConversation.ToolCallChunk -> chunk.args
                is SmlConversation.ToolCallResponseChunk -> chunk.args
                is SmlConversation.ToolCallWithResponseChunk -> chunk.args
                else -> null
            }
            val toolCallId = when (chunk) {
                is SmlConversation.ToolCallChunk -> chunk.toolCallId
                is SmlConversation.ToolCallResponseChunk -> chunk.toolCallId
                is SmlConversation.ToolCallWithResponseChunk -> chunk.toolCallId
                else -> null
            }

            // Only the three tool chunk kinds carry all three values; any other chunk is skipped.
            if (toolName != null && args != null && toolCallId != null) {
                val key = getToolCallDeduplicationKey(toolName, args)
                if (seenToolCalls.add(key)) {
                    lastToolCallIds.add(toolCallId)
                }
            }
        }
        return lastToolCallIds
    }

    /**
     * Returns the marker only when the original is at least 100 characters and at least as long as
     * the marker, so replacing text never makes it longer. Example: a 40-character response stays
     * as it is; a 2,000-character one becomes the marker.
     */
    private fun getOmittedResultDescription(id: String, originalText: String): String {
        val abbreviation = "[HISTORICAL_RESULT_PURGED: retrieve with read_file(\"history:$id\")]"
        return if (originalText.length >= max(100, abbreviation.length)) {
            abbreviation
        } else {
            originalText
        }
    }

    /**
     * read_file and write_file share the key file_content, so a later write to a path supersedes
     * earlier reads of that path. If absolutePath is missing, the whole argument map's string is
     * used as the path.
     */
    private fun getToolCallDeduplicationKey(toolName: String, args: Map<String, Any>): Pair<String, String> {
        return if (toolName == "read_file" || toolName == "write_file") {
            val path = args["absolutePath"]?.toString() ?: args.toString()
            Pair("file_content", path)
        } else {
            Pair(toolName, args.toString())
        }
    }

    private fun PromptBuilder.addImageFromToolCallResponse(
        image: ImageAttachment,
        source: Any,
    ) {
        // Only a loaded painter with non-null bytes produces a message; anything else adds
        // nothing.
        when (val painter = image.painter.value) {
            is LoadablePainter.Loaded -> {
                painter.imageBytes?.let { data ->
                    this.userMessage {
                        blob(data, image.mimeType, emptyList(), mapOf("AttachmentId" to image.id), source)
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Sends the image bytes as a blob, together with painter, id and, when known, path metadata in
     * the data map.
     */
    private fun PromptBuilder.MessageBuilder.imageAttachment(attachment: ImageAttachment) {
        when (attachment) {
            is Attachment.InMemoryImage -> {
                val painter = attachment.painter.value
                val data =
                    mutableMapOf(
                        "AttachmentPainter" to painter.painter,
                        "AttachmentId" to attachment.id,
                    )
                attachment.path?.let {
                    data["AttachmentPath"] = it
                }
                this.blob(painter.imageBytes, attachment.mimeType, emptyList(), data = data)
            }

            is Attachment.Image -> {
                // Images that are not loaded yet are logged and left out of the prompt instead of
                // failing the build.
                when (attachment.painter.value) {
                    is LoadablePainter.Loaded -> {
                        val painter = attachment.painter.value
                        check(painter is LoadablePainter.Loaded) { "Only loaded images can be serialized." }
                        this.blob(
                            painter.imageBytes,
                            attachment.mimeType,
                            emptyList(),
                            data =
                                mapOf(
                                    "AttachmentPainter" to painter.painter,
                                    "AttachmentId" to attachment.id,
                                    "AttachmentPath" to attachment.path,
                                ),
                        )
                    }

                    else -> thisLogger().info("Ignoring non-loaded image attachment:\n$attachment")
                }
            }
        }
    }

    /**
     * Returns (terminal id, content) pairs, and only when context sharing is enabled and the
     * terminal-selection flag is on. Terminals are read one after another on the EDT, and
     * terminals whose content is null are skipped.
     */
    private suspend fun getTerminals(
        project: Project,
        attachments: List<ContextDrawerAttachment>?,
    ): List<Pair<String, String>> {
        return if (StudioBotAppSettings.getInstance().isContextSharingEnabled(project) && StudioBotFlags.instance.isTerminalSelectionEnabled) {
            val result = mutableListOf<Pair<String, String>>()
            attachments?.filterIsInstance<Attachment.Terminal>().orEmpty().forEach { terminal ->
                val content = withContext(Dispatchers.EDT) {
                    terminalContent(project, terminal)
                }

                if (content != null) {
                    result.add(Pair(terminal.id, content))
                }
            }
            result
        } else {
            emptyList()
        }
    }

    private fun PromptBuilder.MessageBuilder.terminalAttachment(terminalContents: List<Pair<String, String>>) {
        for ((id, content) in terminalContents) {
            // Each terminal becomes its own text chunk, inside the same final user message as the
            // query.
            this.text(">>Content from terminal $id: $content>>>>".trimIndent(), emptyList())
        }
    }

    /**
     * Logs one QUERY_WITH_CONTEXT_SUBMITTED event only when at least one text file is involved.
     * Each file's size is read from disk here, so Files.size throws if a file has disappeared.
     */
    private fun reportContextMetrics(
        textFileContexts: List<Attachment.TextFile>,
        attachedTextFiles: List<Prompt.ContextFile>,
    ) {
        val numberOfAttachedTextFiles = textFileContexts.size + attachedTextFiles.size

        if (numberOfAttachedTextFiles > 0) {
            val textFileContextsAttachmentInfo =
                textFileContexts.map { textFile ->
                    ChatBotEvent.QueryAttachmentInfo(
                        Files.size(textFile.path),
                        when {
                            // A file with several flags is labelled with the first that matches:
                            // current file, then AGENTS md, then recent.
                            textFile.isCurrentFile -> "CURRENT_FILE"
                            textFile.isAgentsMdFile -> "AGENT_MD"
                            textFile.isRecentFile -> "RECENT_FILE"
                            else -> null
                        },
                    )
                }

            val attachedTextFilesAttachmentsInfo =
                attachedTextFiles.map { attachedFile ->
                    ChatBotEvent.QueryAttachmentInfo(
                        Files.size(attachedFile.virtualFile.toNioPath()),
                        "ATTACHED_BY_USER",
                    )
                }

            val queryBoxEventMetadata =
                ChatBotEvent.QueryBoxEventMetadata(
                    QueryReference.Category.FILES.toString(),
                    numberOfAttachments = numberOfAttachedTextFiles,
                    attachmentInfo = textFileContextsAttachmentInfo + attachedTextFilesAttachmentsInfo,
                )
            MetricsReporter.instance.logChatBotEvent(
                ChatBotEvent.QueryBoxEvent(ChatBotEvent.QueryBoxEventType.QUERY_WITH_CONTEXT_SUBMITTED, queryBoxEventMetadata),
            )
        }
    }

    /**
     * Only remote-context attachments are used, and those whose conversion returns null are
     * dropped.
     */
    private fun getRemoteContexts(contextDrawerAttachments: List<Attachment>): List<Prompt.RemoteContext> {
        return contextDrawerAttachments
            .filterIsInstance<Attachment.RemoteContextAttachment>()
            .mapNotNull { it.toRemoteContextOrNull() }
    }

    /**
     * Finds the latest SummaryChunk and returns the history index where replay should start. With
     * no summary, or when the search below fails, it returns 0 and adds no summary message.
     */
    private fun pruneHistoryToLastSummary(
        promptBuilder: PromptBuilder,
        history: List<SmlConversation>,
    ): Int {
        for (index in history.indices.reversed()) {
            val chunk = history[index]
            if (chunk !is SmlConversation.SummaryChunk) continue
            
            val targetId = chunk.conversationId

            // With an empty conversationId, the summary is added as a user message and replay
            // starts just after the summary chunk.
            if (targetId != "") {
                // Find the boundary where this target summary begins to skip subsequent processing of its chunks
                var startSearch = -1
                // Example: ids at indices 1, 2 and 3 equal the summary's id and index 4 is the
                // summary. The search finds 3, the loop below walks back to 1, and replay starts
                // at 1, so the summarized chunks are still replayed after the summary text.
                for (searchIdx in index - 1 downTo 0) {
                    if (history[searchIdx].conversationId == targetId) {
                        startSearch = searchIdx
                        break
                    }
                }

                if (startSearch == -1) return 0

                // Move startSearch back to the very beginning of this specific summary
                var actualStart = startSearch
                while (actualStart > 0 && history[actualStart - 1].conversationId == targetId) {
                    actualStart--
                }

                promptBuilder.userMessage {
                    text(chunk.summary, emptyList())
                }
                return actualStart
            } else {
                promptBuilder.userMessage {
                    text(chunk.summary, emptyList())
                }
                return index + 1
            }
        }
        return 0
    }

    /**
     * Writes all buffered text and code chunks as one model message and skips other kinds. An
     * empty buffer adds nothing, and callers clear the buffer after each call.
     */
    private fun appendModelMessageChunks(
        promptBuilder: PromptBuilder,
        conversationEvents: List<SmlConversation>,
    ) {
        if (conversationEvents.isNotEmpty()) promptBuilder.modelMessage {
            for (event in conversationEvents) {
                when (event) {
                    is SmlConversation.TextChunk -> text(event.text, emptyList())
                    is SmlConversation.CodeChunk -> text(event.text, emptyList())
                    else -> Unit
                }
            }
        }
    }
}
