package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.timeline.CodeChunkTransferableData
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.intellij.codeInsight.editorActions.TextBlockTransferable
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import icons.SmlIconsCompose
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The timeline's list of messages, its scrim and its auto-scroll button (see [MessagesTimelineContentLambda]). */
@Composable
internal fun MessagesTimelineContent(
  listState: LazyListState,
  onToggleAutoScroll: (Boolean) -> Unit,
  lastAutoScroll: Boolean,
  messages: List<ComposeMessage>,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  onShowBotFeedback: (List<ChunkAction>) -> Unit,
  onDisposeBotFeedback: (List<ChunkAction>) -> Unit,
  onDeleteClick: (String) -> Unit,
  showScrollToolbar: Boolean,
) {
  val toolbarVisible = remember { androidx.compose.runtime.mutableStateOf(showScrollToolbar) }
  toolbarVisible.value = showScrollToolbar
  MessagesTimelineContentLambda(
    listState, onToggleAutoScroll, lastAutoScroll, messages, projectProvider, copyPasteManager, studioBotFlags,
    onShowBotFeedback, onDisposeBotFeedback, onDeleteClick, toolbarVisible,
  )()
}

/** The messages, in order; the answer after the last question fills the rest of the view, so that question stays on top. */
internal fun LazyListScope.messagesLazyContent(
  messages: List<ComposeMessage>,
  lastQueryIndex: Int,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  onDeleteClick: (String) -> Unit,
  contentViewportSize: MutableState<IntSize>,
  lastQuerySize: MutableState<IntSize>,
) {
  itemsIndexed(messages, key = { _, message -> message.id }) { index, message ->
    val modifier =
      when {
        index == lastQueryIndex -> Modifier.onSizeChanged { lastQuerySize.value = it }
        index == messages.lastIndex && index > lastQueryIndex && lastQueryIndex >= 0 ->
          Modifier.fillContainerOrWrapContent(
            StudioBotComposeUi.Timeline.History.messageGapHeight,
            StudioBotComposeUi.Timeline.History.contentPadding,
            contentViewportSize,
            lastQuerySize,
          )
        else -> Modifier
      }
    MessageItem(
      message, projectProvider, copyPasteManager, studioBotFlags, LayoutTags.Timeline.Content.History.Message(index),
      onShowActions, onDisposeActions, onDeleteClick, modifier,
    )
  }
}

/** Turns auto-scroll off when the user scrolls back; a scroll that brings a focused item into view is not the user's. */
internal class MessagesScrollConnection(
  private val stackWalker: StackWalker,
  private val onToggleAutoScroll: (Boolean) -> Unit,
  private val isAutoScroll: Boolean,
) : NestedScrollConnection {
  override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
    if (isAutoScroll && source == NestedScrollSource.UserInput && available.y > 0f &&
        !stackWalker.stackTraceContains { it.startsWith(BRING_INTO_VIEW_TRACE_LINE_START) }) {
      onToggleAutoScroll(false)
    }
    return Offset.Zero
  }
}

/** The button that scrolls to the newest message and turns auto-scroll back on. */
@Composable
internal fun autoScrollButton(onToggleAutoScroll: (Boolean) -> Unit) {
  IconActionButton(
    key = SmlIconsCompose.AutoScroll,
    contentDescription = "Scroll to the end",
    onClick = { onToggleAutoScroll(true) },
    modifier = Modifier.testTag(LayoutTags.Timeline.Content.History.autoScrollToggle),
  )
}

/** Scrolls [listState] to the end of its last item. */
internal fun scrollToEnd(listState: LazyListState, scope: CoroutineScope) {
  scope.launch {
    val last = listState.layoutInfo.totalItemsCount - 1
    if (last >= 0) listState.scrollToItem(last, Int.MAX_VALUE)
  }
}

/**
 * The clipboard a message's text is copied through: a copy of (part of) one of its code blocks, and of none of its text,
 * goes to the IDE's clipboard with the block's language, so that pasting it into the editor can fix it up.
 */
internal class MessageClipboard(
  private val base: Clipboard,
  private val textChunksWithoutInlineCode: List<List<String>>,
  private val codeChunks: List<ComposeChunk.Code>,
  private val logMetrics: Boolean,
  private val message: ComposeMessage,
  private val copyPasteManager: CopyPasteManager,
) : Clipboard {
  override suspend fun getClipEntry(): ClipEntry? = base.getClipEntry()

  override suspend fun setClipEntry(clipEntry: ClipEntry?) {
    val text = (clipEntry?.nativeClipEntry as? Transferable)
      ?.takeIf { it.isDataFlavorSupported(DataFlavor.stringFlavor) }
      ?.getTransferData(DataFlavor.stringFlavor) as? String
    val copied = text?.trim().orEmpty()
    val code =
      codeChunks.firstOrNull { copied.isNotEmpty() && it.code.text.contains(copied) }
        ?.takeIf { textChunksWithoutInlineCode.flatten().none { part -> part.contains(copied) } }
    if (code == null) {
      base.setClipEntry(clipEntry)
      return
    }
    copyPasteManager.setContents(TextBlockTransferable(text!!, listOfNotNull(CodeChunkTransferableData.forCodeChunk(code.code)), null))
    if (logMetrics) {
      MetricsReporter.getInstance().logChatBotEvent(
        ChatBotEvent.ActionInvoked(code.metadata, ChatBotEvent.FollowUpAction.COPY_MANUAL, code.code.language)
      )
    }
  }
}

/** The rating buttons of an answer: the chosen rating is shown, and choosing it again takes it back. */
@Composable
internal fun FeedbackButtons(
  feedbackModel: MessageFeedbackModel,
  tag: LayoutTags.Timeline.Content.History.Message.Feedback,
  projectProvider: ProjectProvider,
) {
  val rating = feedbackModel.rating
  Row(Modifier.testTag(tag.root), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    for ((choice, label, buttonTag) in listOf(
      Triple(MessageFeedbackModel.Rating.Upvoted, "Good answer", tag.upvoteButton),
      Triple(MessageFeedbackModel.Rating.Downvoted, "Bad answer", tag.downvoteButton),
    )) {
      val onClick = {
        rating.value = if (rating.value == choice) MessageFeedbackModel.Rating.NotSet else choice
        val event = ChatBotEvent.UserFeedback(feedbackModel.metadata, rating.value)
        MetricsReporter.getInstance().logChatBotEvent(event)
        // As with an answer's actions, the rating goes to the model provider only when analytics are opted in.
        if (isAnalyticsOptedIn()) ModelProvider.activeModelProvider().reportClientEvent(event)
      }
      if (rating.value == choice) DefaultButton(onClick, Modifier.testTag(buttonTag)) { Text(label) }
      else OutlinedButton(onClick, Modifier.testTag(buttonTag)) { Text(label) }
    }
  }
}

/** The button on a question that deletes it, with its answer, from the chat (by the question's conversation id). */
@Composable
internal fun deleteChatRequestContent(
  projectProvider: ProjectProvider,
  scope: CoroutineScope,
  onDeleteClick: (String) -> Unit,
  message: ComposeMessage,
  tag: LayoutTags.Timeline.Content.History.Message,
) {
  IconActionButton(
    key = AllIconsKeys.General.Delete,
    contentDescription = "Delete",
    onClick = { scope.launch { onDeleteClick(message.conversationId) } },
    modifier = Modifier.testTag(tag.deleteButton),
  )
}

/** The code highlighter of an answer's code blocks: diffs on the diff colours; this host has no lexers for other code. */
object HighlighterProvider {
  fun getHighlighter(project: Project?, scope: CoroutineScope): CodeHighlighter =
    object : CodeHighlighter {
      override fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString> =
        if (mimeType == DIFF_MIMETYPE) DiffCodeHighlighter().highlight(code, mimeType) else flowOf(AnnotatedString(code))
    }
}

/** The text of a question's chunk as the user typed it. */
val ComposeChunk.userQuestionRawText: String
  get() =
    when (this) {
      is ComposeChunk.Text -> text
      is ComposeChunk.Markdown -> rawMarkdown
      is ComposeChunk.UnifiedMarkdown -> rawMarkdown
      is ComposeChunk.Code -> code.text
      else -> ""
    }

/** A Markdown list line linking to [file], named by its file name. */
internal fun markdownLine(file: com.android.tools.idea.studiobot.LocalFile): String =
  buildMarkdownForLocalFile(file.fullPath, java.io.File(file.fullPath).name)

/** The Markdown styling of the timeline: the theme's. */
object TimelineMarkdownStylingTweaker {
  @Composable
  fun tweakMarkdownStylingForTimeline(): MarkdownStyling = JewelTheme.markdownStyling
}
