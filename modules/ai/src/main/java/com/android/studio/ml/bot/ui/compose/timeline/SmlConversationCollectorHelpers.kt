package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.tools.idea.studiobot.mimetype.base
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.commonmark.parser.Parser

/** The Markdown parser of the timeline; with [shouldStripLinks] true, 014's parser that turns links (but file links) and images into their text. */
fun createMarkdownParser(shouldStripLinks: () -> Boolean): Parser =
  if (shouldStripLinks()) getImageAndLinkStrippingParser() else Parser.builder().build()

/** The class name of the model provider the chat uses now, if any. */
fun getActiveModelProviderClassName(): String? =
  ActiveModelProvider.getInstance().currentOrNull()?.javaClass?.name

/** Whether the call of [toolName] is left out of the timeline: none is, so far. */
fun shouldHideToolCall(toolName: String): Boolean = false

/** The opening fence of [chunk]'s code block, on a line of its own. */
fun codeBlockStartMarkdown(chunk: ComposeChunk.Code): String =
  "\n```${chunk.code.language?.base?.mimeType?.substringAfter('/')?.removePrefix("x-") ?: ""}\n"

/** The closing fence after [rawMarkdown], which ends inside a code block. */
fun codeBlockEndMarkdown(rawMarkdown: String): String = if (rawMarkdown.endsWith("\n")) "```\n" else "\n```\n"

/** The name of the file a unified diff changes: its `+++` line, else its `---` line, without the a/ b/ prefix. */
fun String.extractFilenameFromDiff(): String? =
  (lines().firstOrNull { it.startsWith("+++ ") && !it.endsWith("/dev/null") } ?: lines().firstOrNull { it.startsWith("--- ") && !it.endsWith("/dev/null") })
    ?.substring(4)
    ?.trim()
    ?.removePrefix("a/")
    ?.removePrefix("b/")
    ?.substringAfterLast('/')
    ?.takeIf { it.isNotEmpty() }

/** The action of the timeline that carries out this code block action, where one does. */
fun CodeBlockAction.toChunkAction(message: ComposeMessage, chunk: SmlConversation.CodeChunk, scope: CoroutineScope): ChunkAction? =
  when (this) {
    CodeBlockAction.INSERT_AT_CURSOR -> ChunkAction.InsertAtCursor(chunk, scope)
    CodeBlockAction.NEW_FILE -> ChunkAction.InsertIntoNewFile(chunk, scope)
    CodeBlockAction.SCRATCH_FILE -> ChunkAction.ScratchFile(chunk, scope)
    CodeBlockAction.INSERT_MANIFEST -> ChunkAction.InsertManifest(chunk)
    CodeBlockAction.INSERT_RESOURCES -> ChunkAction.InsertResources(chunk)
    CodeBlockAction.ADD_DEPENDENCIES -> ChunkAction.InsertDependencies(chunk)
    else -> null
  }

/**
 * Parses the finished code block at [index] of [unifiedMarkdownChunk] and puts it back with the actions the
 * parser offers for it (on [edtDispatcher], as the timeline's state is changed there).
 */
suspend fun parseCodeChunkAndAddActions(
  project: ProjectProvider,
  codeParser: BotCodeParser,
  code: SmlConversation.CodeChunk,
  chunkWithCode: ComposeChunk.Code,
  scope: CoroutineScope,
  edtDispatcher: CoroutineContext,
  currentChunkIndex: Long,
  unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
  index: Int,
) {
  val parsed = codeParser.parseCode(code.text, code.language, code.metadata)
  val message = ComposeMessage.BotResponse(chunkWithCode.messageId, code.conversationId)
  val parsedCode = code.copy(actions = parsed.actions, fragments = parsed.fragments, precomputedDependencies = parsed.precomputedDependencies)
  val withActions =
    chunkWithCode.copy(
      code = parsedCode,
      actions = parsed.actions.mapNotNull { it.toChunkAction(message, parsedCode, scope) },
      isFinished = true,
    )
  withContext(edtDispatcher) {
    // Only the chunk that was parsed is replaced; a chunk merged meanwhile stays.
    if (unifiedMarkdownChunk.chunks.getOrNull(index) == chunkWithCode) unifiedMarkdownChunk.replaceChunk(index, withActions)
  }
}

/** Whether the user may rate the response of this metadata: the first-party model's, or a chosen model's that takes feedback. */
val com.android.studio.ml.SmlMetadata.isFeedbackSupported: Boolean
  get() =
    modelId == null ||
      com.android.studio.ml.bot.ChatModelPicker.getInstance().userSelectedModel.value?.takeIf { it.id == modelId }?.isFeedbackSupported == true
