/*
 * Renders the chat timeline of user questions and bot responses in a scrollable container and
 * keeps its auto-scroll state in step with what the user does. MessagesTimeline fades the whole
 * list through a visibility transition, reports auto-scroll off when the scrollbar is dragged and
 * on when a pointer Exit arrives while it is off, and scrolls to the end while auto-scroll is on
 * and content lies below. Each message goes through MessageItem to a bot or user item, and
 * MessageBody renders its chunks inside WithSmartCodeCopyAction, which swaps LocalClipboard for
 * one built from the message's prose and code chunks. The remaining helpers build and open
 * citation links, animate feedback buttons in once a response stops loading, lay out a user
 * question with hover actions, and add a question to the prompt library.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.ide.CopyPasteManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownStyling
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.android.studio.ml.bot.ui.compose.LayoutTags
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import org.jetbrains.annotations.VisibleForTesting
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.tools.idea.studiobot.Citation
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.platform.LocalDensity
import com.android.studio.ml.bot.MessageFeedbackModel
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import androidx.compose.foundation.ContextMenuDataProvider
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.painter.rememberResourcePainterProvider
import androidx.compose.foundation.layout.fillMaxWidth
import com.android.studio.ml.bot.ui.compose.modifiers.animateContentHeight
import com.android.studio.ml.bot.ui.compose.timeline.MessageImageAttachments
import com.android.studio.ml.bot.ui.compose.timeline.UserMessageAction
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import com.android.studio.ml.templates.settings.PromptTemplatesConfigurable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException

/**
 * Holds a fully qualified Compose foundation class name; every frame string that
 * stackTraceContains builds for a method of that class starts with this value.
 */
internal const val BRING_INTO_VIEW_TRACE_LINE_START =
    "androidx.compose.foundation.gestures.ContentInViewNode"

/**
 * The caller owns isAutoScroll: this composable never changes it directly, it only reports wanted
 * changes through onToggleAutoScroll and reacts when the new value is passed back in. listState is
 * shared with the content, so scrolling, the toolbar check and the auto-scroll effect all read the
 * same positions.
 */
@Composable
fun MessagesTimeline(
    messages: List<ComposeMessage>,
    listState: LazyListState,
    projectProvider: ProjectProvider,
    copyPasteManager: CopyPasteManager,
    studioBotFlags: StudioBotFlags,
    visibilityState: TransitionState<Boolean>,
    isAutoScroll: Boolean,
    onToggleAutoScroll: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onShowActions: (List<ChunkAction>) -> Unit = {},
    onDisposeActions: (List<ChunkAction>) -> Unit = {},
    onDeleteClick: (String) -> Unit = {},
) {
    // The transition follows visibilityState's target, so setting it to false fades the timeline
    // to alpha 0 through the alpha modifier while the list stays composed.
    val transition = rememberTransition(visibilityState, label = "timelineMessagesAppearance")
    val animatedAlpha by transition.animateFloat(label = "FloatAnimation") { isVisible ->
        if (isVisible) 1f else 0f
    }
    // Shared with the container's scrollbar; the first LaunchedEffect below collects it to detect
    // the start of a drag.
    val interactionSource = remember { MutableInteractionSource() }

    // The pointer handler and the scroll effect run as long-lived coroutines that are not
    // restarted when isAutoScroll changes, so they read this holder instead of the parameter,
    // which they would otherwise see only at the value it had when they started.
    val autoScrollStateWrapper = remember { mutableStateOf(isAutoScroll) }

    // Button appears when: Not auto-scrolling AND content is taller than the screen
    val showScrollToolbar by remember(isAutoScroll, listState) {
        // Recomputes only when canScrollForward or isAutoScroll changes, so scrolling that leaves
        // the result unchanged causes no recomposition. Example: with auto-scroll off and the last
        // item partly below the viewport it is true; scrolled fully to the end it turns false.
        derivedStateOf {
            !isAutoScroll && listState.canScrollForward
        }
    }

    // Keeps the wrapped state in sync with the latest isAutoScroll value.
    remember(isAutoScroll) {
        // Placing the write inside remember makes it run only when the key changes, not on every
        // recomposition; returning isAutoScroll just gives remember a value to store.
        autoScrollStateWrapper.value = isAutoScroll
        isAutoScroll
    }

    // TODO: review this.
    // When mouse leaves the scrollbar, re-enable auto-scroll so streaming text
    // keeps the invisible pin. This does NOT build momentum because we are not
    // issuing animateScrollBy — we are just restoring auto-scroll programmatically.
    val pointerInputEventHandler: PointerInputEventHandler = remember(onToggleAutoScroll) {
        // The loop lives as long as the pointerInput modifier stays attached and restarts only
        // when onToggleAutoScroll changes, since that callback keys both this remember and the
        // pointerInput call.
        PointerInputEventHandler {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Checking the wrapper means the callback fires only while auto-scroll is off,
                    // so repeated Exit events do not send duplicate true values.
                    if (event.type == PointerEventType.Exit && !autoScrollStateWrapper.value) {
                        onToggleAutoScroll(true)
                    }
                }
            }
        }
    }
    // The caller's modifier receives the fade alpha, the pointer handler goes in as its own
    // modifier argument, and scrollbarInteractionSource exposes scrollbar drags to the effect
    // below.
    VerticallyScrollableContainer(
        listState,
        modifier.alpha(animatedAlpha),
        Modifier.pointerInput(
            onToggleAutoScroll,
            pointerInputEventHandler
        ),
        scrollbarInteractionSource = interactionSource
    ) {
        // Provided around the whole content, so every markdown chunk rendered below reads the
        // timeline styling from LocalMarkdownStyling.
        CompositionLocalProvider(
            LocalMarkdownStyling provides TimelineMarkdownStylingTweaker.tweakMarkdownStylingForTimeline(),
        ) {
            // lastAutoScroll receives the raw parameter, while showScrollToolbar carries the
            // derived visibility computed above.
            MessagesTimelineContent(
                listState = listState,
                onToggleAutoScroll = onToggleAutoScroll,
                lastAutoScroll = isAutoScroll,
                messages = messages,
                projectProvider = projectProvider,
                copyPasteManager = copyPasteManager,
                studioBotFlags = studioBotFlags,
                onShowBotFeedback = onShowActions,
                onDisposeBotFeedback = onDisposeActions,
                onDeleteClick = onDeleteClick,
                showScrollToolbar =showScrollToolbar,
            )
        }
    }

    // --- Background Logic ---
    // Dragging the scrollbar turns auto-scroll off.
    LaunchedEffect(interactionSource, onToggleAutoScroll) {
        // Only DragInteraction.Start is handled; drag stops, cancels and other interactions leave
        // auto-scroll as it is. The effect restarts if the callback changes.
        interactionSource.interactions.collectLatest { interaction ->
            if (interaction is DragInteraction.Start) {
                onToggleAutoScroll(false)
            }
        }
    }

    // Keyed on the list state and the wrapper, which stays the same instance, so this effect is
    // not restarted when isAutoScroll changes and instead sees the change through the snapshot
    // flow.
    LaunchedEffect(listState, autoScrollStateWrapper) {
        // Emits true once auto-scroll is on and content lies below the viewport; dropping repeated
        // values means a new scroll starts only on a false-to-true change. Example: while text
        // streams in with auto-scroll on, reaching the end makes canScrollForward false, the next
        // chunk makes it true again, and another scroll starts.
        snapshotFlow {
            autoScrollStateWrapper.value && listState.canScrollForward
        }.distinctUntilChanged { old, new -> old == new }
            .collectLatest { shouldScroll ->
                if (shouldScroll) {
                    scrollToEnd(
                        listState = listState,
                        scope = this
                    )
                }
            }
    }
}

// Renders a single timeline message with the item that matches its kind.
@Composable
internal fun MessageItem(
  message: ComposeMessage,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  tag: LayoutTags.Timeline.Content.History.Message,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  onDeleteClick: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Bot responses receive the chunk action callbacks and user questions receive the delete
  // callback; arguments are positional, so their order follows each item's own parameter list.
  when (message) {
    is ComposeMessage.BotResponse ->
      BotResponseItem(
        message,
        projectProvider,
        copyPasteManager,
        tag,
        onShowActions,
        onDisposeActions,
        studioBotFlags,
        modifier,
      )
    is ComposeMessage.UserQuestion ->
      UserQuestionItem(
        message,
        projectProvider,
        copyPasteManager,
        studioBotFlags,
        tag,
        onDeleteClick,
        modifier,
      )
  }
}

/**
 * Makes an item at least as tall as the container space left after the last user query, yet lets
 * it grow with its own content. Both sizes come from state holders, and reading them during
 * measure makes the item re-measure when they change. Example: container 800px, last query 120px,
 * spacing 16px, padding 8px top and bottom reserves 152px, leaving 648px; an item measured at
 * 300px gets height 648, one at 900px keeps 900.
 */
internal fun Modifier.fillContainerOrWrapContent(
  itemSpacing: Dp,
  contentPadding: PaddingValues,
  containerSize: MutableState<IntSize>,
  lastQuerySize: MutableState<IntSize>,
): Modifier = layout { measurable, constraints ->
  // Measure the item with the incoming width constraints and an unbounded height.
  // This will fill the remainder of the space in the container, but wrap content if that ends up
  // being larger than the remaining space.
  val itemPlaceable = measurable.measure(
    Constraints(
      minWidth = constraints.minWidth,
      maxWidth = constraints.maxWidth,
    ),
  )

  // Space taken by the last user query, the item spacing and the top and bottom content padding.
  val reservedSpace =
    lastQuerySize.value.height + itemSpacing.roundToPx() +
        contentPadding.calculateTopPadding().roundToPx() +
        contentPadding.calculateBottomPadding().roundToPx()

  val availableContainerHeight = containerSize.value.height
  // When the reserved space exceeds the container height the difference is negative, and
  // coerceAtLeast falls back to the item's measured height.
  val emptySpace = (availableContainerHeight - reservedSpace).coerceAtLeast(itemPlaceable.height)

  // Layout the item passed in by placing it at origin (0,0).
  layout(itemPlaceable.width, emptySpace) { itemPlaceable.place(0, 0) }
}

// Wraps message content in a smart code copy action by providing a clipboard that copies the
// message's text and code chunks.
@Composable
fun WithSmartCodeCopyAction(
  message: ComposeMessage,
  copyPasteManager: CopyPasteManager,
  content: @Composable () -> Unit,
) {
  // The clipboard already in scope is captured and becomes the base of the custom clipboard.
  val currentClipboard = LocalClipboard.current

  // Rebuilt only when the chunks list changes; a different base clipboard or copy manager on its
  // own does not rebuild it.
  val customClipboard =
    remember(message.chunks) {
      createClipboardForMessage(message, currentClipboard, copyPasteManager)
    }

  CompositionLocalProvider(LocalClipboard provides customClipboard) {
    // DisableSelection keeps the wrapped content from being selected as text, while LocalClipboard
    // inside it returns the custom clipboard.
    DisableSelection { content() }
  }
}

/**
 * Gathers the message's text and code chunks, both top-level ones and those nested one level
 * inside unified markdown chunks, and hands them with the message, the base clipboard and the copy
 * manager to MessageClipboard. Other chunk kinds contribute nothing, and logMetrics is passed
 * through unchanged.
 */
@VisibleForTesting
fun createClipboardForMessage(
  message: ComposeMessage,
  baseClipboard: Clipboard,
  copyPasteManager: CopyPasteManager,
  logMetrics: Boolean = true,
): Clipboard {
  // Segments at odd indexes after splitting on backticks are inline code spans; keep the rest.
  val textChunksWithoutInlineCode =
    message.chunks
      .flatMap {
        // Each text chunk yields its own list of segments. Example: "Call `foo()` then `bar`"
        // splits into "Call ", "foo()", " then ", "bar", "" and keeps "Call ", " then ", "". With
        // an unmatched backtick, everything after it is dropped.
        when (it) {
          is ComposeChunk.Text -> listOf(it)
          is ComposeChunk.UnifiedMarkdown -> it.chunks.filterIsInstance<ComposeChunk.Text>()
          else -> emptyList()
        }
      }
      .map { chunk -> chunk.text.split("`").filterIndexed { index, _ -> index % 2 == 0 } }

  // Code chunks keep message order, with top-level ones and those nested in unified markdown
  // interleaved as they appear.
  val codeChunks =
    message.chunks.flatMap {
      when (it) {
        is ComposeChunk.Code -> listOf(it)
        is ComposeChunk.UnifiedMarkdown -> it.chunks.filterIsInstance<ComposeChunk.Code>()
        else -> emptyList()
      }
    }

  return MessageClipboard(
    baseClipboard,
    textChunksWithoutInlineCode,
    codeChunks,
    logMetrics,
    message,
    copyPasteManager,
  )
}

// Renders the verified section of a bot response, with its header row and each
// verified chunk, inside a tinted, rounded container.
@Composable
internal fun VerifiedChunks(
    message: ComposeMessage.BotResponse,
    tag: LayoutTags.Timeline.Content.History.Message,
    projectProvider: ProjectProvider,
    onShowChunkActions: (List<ChunkAction>) -> Unit,
    onDisposeChunkActions: (List<ChunkAction>) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(
                shape = RoundedCornerShape(
                    StudioBotComposeUi.Timeline.History.Message.BotResponse.VerifiedResponse.cornerRadius
                ),
                color = StudioBotComposeUi.Timeline.History.Message.BotResponse.VerifiedResponse.background
            )
            .padding(StudioBotComposeUi.Timeline.History.Message.BotResponse.VerifiedResponse.innerPadding)
    ) {

        // The icon's 4.dp end padding plus the 4.dp spacer put 8.dp between the check icon and the
        // title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                key = SmlIconsCompose.success,
                contentDescription = null,
                modifier = Modifier.padding(end = 4.dp),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                SmlBundle.message("sml.studiobot.verifiedResponse.title"),
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Tags continue numbering after the message's regular chunks, so in a message with 3
        // chunks the first verified chunk is tagged with index 3 and does not collide with the
        // tags MessageBody assigns.
        message.verifiedResponseChunks.forEachIndexed { idx, chunk ->
            val t = tag.chunkWithIndex(idx + message.chunks.size)
            ChunkRenderer(
                message,
                chunk,
                t,
                projectProvider,
                onShowChunkActions,
                onDisposeChunkActions
            )
        }
    }
}

// Draws the citations header, which toggles a collapsible markdown list of the citations.
@Composable
internal fun CitationsBlock(
  citationsTag: LayoutTags.Timeline.Content.History.Message.Citations,
  citations: SnapshotStateList<Citation>,
  icon: IntelliJIconKey,
  title: String,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  // Captured so the header toggle can clear focus after each click.
  val focusManager = LocalFocusManager.current
  Column(
    modifier = modifier.testTag(citationsTag.root),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Held locally, so the list starts collapsed each time this block enters composition.
    var showAll by remember { mutableStateOf(false) }

    // Convert citations to markdown
    val md = remember(citations) {
      // Each citation becomes one markdown bullet line, as built by buildMarkdown, and the lines
      // are joined with newlines.
      citations.joinToString("\n") { buildMarkdown(it) }
    }
    val processor = LocalMarkdownProcessor.current
    // Parsing is cached on both the text and the processor, so recomposition reuses the parsed
    // blocks.
    val blocks = remember(md, processor) {
      processor.processMarkdownDocument(md)
    }

    // Clicking on the header toggles the full markdown
    val onClickToggleExpandCollapse = remember(focusManager) {
      {
        showAll = !showAll
        focusManager.clearFocus()
      }
    }
    ActionButton(
      onClick = onClickToggleExpandCollapse,
      modifier = Modifier.testTag(citationsTag.headerButton),
    ) {
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          key = icon,
          contentDescription = null,
          modifier = Modifier.testTag(citationsTag.titleIcon),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
          title,
          modifier = Modifier.testTag(citationsTag.titleLabel),
          fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.width(4.dp))
        // Animates between 0 and 180 degrees, so the chevron points up while the list is expanded.
        val rotation =
          animateFloatAsState(if (showAll) 180f else 0f)
        Icon(
          key = AllIconsKeys.General.ChevronDown,
          contentDescription = null,
          modifier = Modifier.rotate(rotation.value),
        )
      }
    }

    // Enter fades in while expanding on a fast spring; exit fades out while shrinking with the
    // same damping and the spring's default stiffness.
    AnimatedVisibility(
      visible = showAll,
      enter = fadeIn() + expandVertically(
        animationSpec = spring(
          dampingRatio = MotionTokens.Expressive.springFastSpatialDamping,
          stiffness = MotionTokens.Expressive.springFastSpatialStiffness,
        )
      ),
      exit = fadeOut() + shrinkVertically(
        animationSpec = spring(
          dampingRatio = MotionTokens.Expressive.springFastSpatialDamping,
        )
      ),
    ) {
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Spacer(modifier = Modifier.height(8.dp))
        // The remembered lambda is replaced when the provider changes, so clicks use that
        // provider's project.
        val onUrlClick = remember(projectProvider) {
          { url: String -> handleUrlClick(projectProvider.project, url) }
        }
        // selectable is false, so citation text cannot be selected.
        Markdown(
          markdownBlocks = blocks,
          markdown = md,
          modifier = Modifier
            .testTag(citationsTag.markdown)
            .background(
              color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Citations.background,
              shape = RoundedCornerShape(StudioBotComposeUi.Timeline.History.Message.BotResponse.Citations.cornerRadius),
            )
            .padding(StudioBotComposeUi.Timeline.History.Message.BotResponse.Citations.innerPadding),
          selectable = false,
          onUrlClick = onUrlClick,
        )
      }
    }
  }
}

/**
 * Routes by prefix: any URL starting with "http", https included, opens in the browser, any
 * starting with "file" opens in an editor, and every other URL is ignored.
 */
internal fun handleUrlClick(
  project: Project,
  url: String,
) {
  when {
    url.startsWith("http") -> BrowserUtil.browse(url)
    // A clicked file is passed as `file://<absolute path>`.
    url.startsWith("file") -> handleUrlClickForLocalFile(project, url)
  }
}

private fun handleUrlClickForLocalFile(
  project: Project,
  url: String,
) {
  val file =
    try {
      // Any exception while building the File drops the click silently.
      File(url.removePrefix("file://"))
    } catch (e: Exception) {
      return
    }
  if (file.isFile) {
    LocalFileSystem.getInstance().findFileByIoFile(file)?.let { virtualFile ->
      val descriptor = OpenFileDescriptor(project, virtualFile)
      descriptor.navigate(true)
    }
  }
}

/**
 * Shows the feedback actions only once the message has stopped loading and a feedback model
 * exists. The target state is the negated loading flag: while loading it is false and an empty box
 * fills the slot; when loading ends it becomes true and the buttons animate in.
 */
@Composable
internal fun FeedbackButtons(
  isMessageLoading: Boolean,
  feedbackModel: MessageFeedbackModel?,
  tag: LayoutTags.Timeline.Content.History.Message,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  // 20.dp in pixels for the current density, used as the starting horizontal offset; at density 2
  // this is 40px.
  val slideAmount = with(LocalDensity.current) { 20.dp.roundToPx() }
  // Incoming content waits 100 ms, then fades in over 200 ms and slides over 100 ms; outgoing
  // content fades out over 100 ms with no delay.
  val transitionSpec: (AnimatedContentTransitionScope<Boolean>.() -> ContentTransform) =
    remember(slideAmount) {
      {
        // The buttons start slightly to the right and then slide into place.
        (fadeIn(
          animationSpec = tween(durationMillis = 200, delayMillis = 100),
          initialAlpha = 0f,
        ) + slideInHorizontally(tween(100, 100)) { slideAmount })
          .togetherWith(fadeOut(animationSpec = tween(100, 0), targetAlpha = 0f))
      }
    }
  AnimatedContent(
    targetState = !isMessageLoading,
    modifier = modifier,
    transitionSpec = transitionSpec,
  ) {
    // The Box is emitted in both states, so there is always content to animate between even when
    // no buttons are shown.
    Box(contentAlignment = Alignment.CenterStart) {
      if (it && feedbackModel != null) {
        FeedbackButtons(feedbackModel, tag.feedbackActions, projectProvider)
      }
    }
  }
}

/**
 * Shows the avatar and the question, and when either the edit or the delete flag is on,
 * hover-revealed actions over the body's top end corner. Editing swaps the body for
 * EditedQuestion; finishing sends an Edit action with the conversation id and the new value
 * through LocalUserMessageAction, and both done and cancel leave editing mode.
 */
@Composable
private fun UserQuestionItem(
    message: ComposeMessage.UserQuestion,
    projectProvider: ProjectProvider,
    copyPasteManager: CopyPasteManager,
    studioBotFlags: StudioBotFlags,
    tag: LayoutTags.Timeline.Content.History.Message,
    onDeleteClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // Hover is tracked on the whole row, so the actions show while the pointer is anywhere over the
  // avatar or the body.
  val isHoveredState = interactionSource.collectIsHoveredAsState()
  val onUserMessageAction = LocalUserMessageAction.current
  var isEditing by remember { mutableStateOf(false) }
  // Rebuilt on every recomposition from the current isEditing value, with callbacks that reset it.
  val editingState = MessageEditingState(
    isEditing,
    onDone = { isEditing = false; onUserMessageAction(UserMessageAction.Edit(message.conversationId, it)) },
    onCancel = { isEditing = false },
  )

  Row(
    horizontalArrangement = Arrangement.Start,
    modifier =
      modifier
        .hoverable(interactionSource)
        .padding(StudioBotComposeUi.Timeline.History.Message.UserQuestion.padding)
        .testTag(tag.root),
    verticalAlignment = Alignment.Top,
  ) {
    Image(
      painter = userProfilePicturePainter(message.avatar),
      contentDescription = null,
      modifier =
        Modifier.size(StudioBotComposeUi.Timeline.History.Message.avatarSize)
          .clip(CircleShape)
          .testTag(tag.avatar),
    )

    // The context menu entry for adding to the prompt library is offered only while that flag is
    // on; otherwise the menu gets no items from here.
    ContextMenuDataProvider(
      items = {
        if (studioBotFlags.isPromptLibraryEnabled()) {
          listOf(
            ContextMenuItem(
              SmlBundle.message("sml.studiobot.prompt.templates.add.action.name"),
              { onAddToPromptLibrary(projectProvider, message) },
            )
          )
        } else {
          emptyList()
        }
      },
    ) {
      Layout(
        content = {
          if (editingState.isEditing) {
            EditedQuestion(message, editingState, Modifier.padding(StudioBotComposeUi.Timeline.History.Message.columnPadding))
          } else MessageBody(
            message = message,
            tag = tag,
            projectProvider = projectProvider,
            copyPasteManager = copyPasteManager,
            {},
            {},
            modifier = Modifier.padding(StudioBotComposeUi.Timeline.History.Message.columnPadding),
          )

          if (studioBotFlags.isDeleteChatRequestButtonEnabled() || studioBotFlags.isEditChatRequestButtonEnabled()) {
            // Remembered inside the flag check, so this scope exists only while one of the button
            // flags is on.
            val scope = rememberCoroutineScope()

            AnimatedVisibility(
              visible = isHoveredState.value,
              enter = fadeIn(),
              exit = fadeOut(),
            ) {
              Row {
                // The edit button is left out while editing, so only delete can show during an
                // edit.
                if (studioBotFlags.isEditChatRequestButtonEnabled() && !isEditing) EditQuestionButton({ isEditing = true }, tag)
                if (studioBotFlags.isDeleteChatRequestButtonEnabled()) deleteChatRequestContent(
                  projectProvider = projectProvider,
                  scope = scope,
                  onDeleteClick = onDeleteClick,
                  message = message,
                  tag = tag,
                )
              }
            }
          }
        },
      ) { measurables, constraints ->
        // The message body sets the size; further children are placed at its top end corner.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Minimum sizes are removed so the action buttons keep their own size instead of being
        // stretched to the row.
        val placeables = measurables.map { it.measure(looseConstraints) }
        // Width is the widest child and height is the body's alone, so the buttons overlay without
        // adding height. Example: a 400x60 body and 64x24 buttons give a 400x60 layout with the
        // buttons at x=336, y=0. With no children the incoming minimums are used.
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = placeables.firstOrNull()?.height ?: constraints.minHeight
        layout(width, height) {
          placeables.firstOrNull()?.placeRelative(0, 0)
          placeables.drop(1).forEach { it.placeRelative(width - it.width, 0) }
        }
      }
    }
  }
}

/**
 * Wraps a single delete button in a border with 4.dp rounded corners; clicking it calls
 * onDeleteClick with no arguments.
 */
@Composable
private fun FloatingActionBar(
  onDeleteClick: () -> Unit,
  tag: LayoutTags.Timeline.Content.History.Message,
  modifier: Modifier = Modifier,
) {
  val shape = RoundedCornerShape(CornerSize(4.dp))
  Row(
    modifier = modifier
      .clip(shape)
      .border(
        StudioBotComposeUi.Timeline.History.Message.UserQuestion.FloatingActionBar.borderWidth,
        StudioBotComposeUi.Timeline.History.Message.UserQuestion.FloatingActionBar.borderColor,
        shape
      ),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    IconActionButton(
      key = AllIconsKeys.General.Delete,
      contentDescription = "Delete",
      onClick = { onDeleteClick() },
      modifier = modifier.testTag(tag.deleteButton),
      focusable = true,
    ) {
      Text("Delete")
    }
  }
}

/**
 * Prefers a painter built from the given bitmap, remembered per bitmap instance, and otherwise
 * returns the default avatar resource, which is obtained even when a bitmap exists.
 */
@Composable
private fun userProfilePicturePainter(
  avatarBitmap: ImageBitmap?,
): Painter {
  val avatarImage = remember(avatarBitmap) {
    avatarBitmap?.let { BitmapPainter(it) }
  }
  // Used when no avatar bitmap is available
  val fallbackAvatar by rememberResourcePainterProvider(SmlIconsCompose.DefaultAvatar).getPainter()

  return avatarImage ?: fallbackAvatar
}

// Lays out the chunks of one message in a column and shows image attachments for user questions.
@Composable
internal fun MessageBody(
  message: ComposeMessage,
  tag: LayoutTags.Timeline.Content.History.Message,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Chunks are tagged by their own index here; VerifiedChunks numbers its tags after these.
  WithSmartCodeCopyAction(message = message, copyPasteManager = copyPasteManager) {
    Column(
      modifier =
        modifier
          .animateContentHeight(
            animationSpec =
              spring(
                dampingRatio = MotionTokens.Standard.springFastSpatialDamping,
                stiffness = MotionTokens.Standard.springFastSpatialStiffness,
              )
          )
          .fillMaxWidth()
          .testTag(tag.chunksContainer),
      verticalArrangement = Arrangement.spacedBy(StudioBotComposeUi.Timeline.History.chunkGapHeight),
      horizontalAlignment = Alignment.Start,
    ) {
      message.chunks.forEachIndexed { index, chunk ->
        val chunkTag = tag.chunkWithIndex(index)
        // Each chunk gets its own coroutine scope and highlighter, remembered at that chunk's
        // position in the loop, and the highlighter reaches the chunk's renderer through
        // LocalCodeHighlighter.
        val coroutineScope = rememberCoroutineScope()
        val highlighter =
          remember(projectProvider, coroutineScope) {
            HighlighterProvider.getHighlighter(projectProvider.getProject(), coroutineScope)
          }
        CompositionLocalProvider(LocalCodeHighlighter provides highlighter) {
          ChunkRenderer(
            message = message,
            chunk = chunk,
            chunkTag = chunkTag,
            projectProvider = projectProvider,
            onShowActions = onShowActions,
            onDisposeActions = onDisposeActions,
          )
        }
      }
      // Attachments are drawn after all chunks, and only for user questions that have at least one
      // image.
      if (message is ComposeMessage.UserQuestion && message.imageAttachments.isNotEmpty()) {
        MessageImageAttachments(message.imageAttachments, tag.attachments)
      }
    }
  }
}

/**
 * Add the user's prompt question to the prompt library for editing.
 */
@VisibleForTesting
internal fun onAddToPromptLibrary(
  projectProvider: ProjectProvider,
  message: ComposeMessage,
) {
  val project = projectProvider.project
  // Each chunk's userQuestionRawText becomes one line of the saved prompt, so a two-chunk question
  // gives a two-line prompt.
  val userPrompt = message.chunks.joinToString(separator = "\n") { it.userQuestionRawText }

  // invokeLater defers opening the prompt editor to the application's event dispatch thread after
  // the current event finishes.
  ApplicationManager.getApplication()
    .invokeLater {
      PromptTemplatesConfigurable.addPromptAndOpenForEdit(project, userPrompt)
    }
}

/**
 * Web citations become autolinks, local files become a link labelled with the relative path, and
 * remote repository citations become the autolinked repository URL followed by the file path as
 * plain text. Each result is a single markdown bullet.
 */
@VisibleForTesting
internal fun buildMarkdown(citation: Citation) =
  when (citation) {
    is Citation.Web -> "* <${citation.url}>"
    is Citation.LocalFile ->
      buildMarkdownForLocalFile(citation.filePath, citation.relativePath)
    is Citation.RemoteRepository -> "* <${citation.repositoryUrl}> ${citation.filePath}"
  }

@VisibleForTesting
internal fun buildMarkdownForLocalFile(fullPath: String, relativePath: String) =
  "* [$relativePath](<file://$fullPath>)"

/**
 * Wraps an animated scroll to the item at index so that only cancellation propagates. On the JVM,
 * coroutine cancellation uses java.util.concurrent.CancellationException, so the first catch
 * matches it.
 */
private suspend fun animateToItemWithCatch(
  lazyListState: LazyListState,
  index: Int,
  logger: Logger,
) {
  try {
    lazyListState.animateScrollToItem(index)
  } catch (exception: CancellationException) {
    // Cancellation must reach the calling coroutine.
    throw exception
  } catch (exception: Exception) {
    // Do not throw, just log and continue.
    logger.debug("Failed to scroll to last user question", exception)
  }
}

/**
 * Formats each frame of the current thread's stack as className.methodName and stops at the first
 * frame the predicate accepts. Example: a predicate that checks
 * startsWith(BRING_INTO_VIEW_TRACE_LINE_START) returns true when any method of that class is on
 * the stack.
 */
@VisibleForTesting
internal inline fun StackWalker.stackTraceContains(crossinline predicate: (String) -> Boolean): Boolean =
  walk { stream ->
    stream
      .skip(1) // Skip this method from the stack trace.
      .map { "${it.className}.${it.methodName}" }
      .anyMatch { predicate(it) }
  }
