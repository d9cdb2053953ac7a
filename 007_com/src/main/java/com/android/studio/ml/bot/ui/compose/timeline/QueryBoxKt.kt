/*
 * Renders the chat query box as a rounded, bordered column holding a text area, optional image
 * attachments, an actions row and a collapsible context drawer, along with helpers that place
 * popups relative to the laid-out query text. QueryBoxContent reads user attachments and context
 * providers from ContextDrawerState flows and wraps the caller's submit callback so that each
 * submit also sets a remembered transition state before delegating. A preview key handler takes
 * the Up arrow to open query history. ReferenceChipTooltip and getCompletionPopupOffset both turn
 * a TextLayoutResult into pixel offsets, and they show nothing or return null when the layout no
 * longer matches the text offsets they are given.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawer
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer
import kotlin.math.max
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Passing null for onSubmitClick gives null to both the text area and the actions row rather than
 * a wrapper. A tap anywhere in the box only moves focus if the same focusRequester is attached
 * inside QueryTextArea.
 */
@Composable
private fun QueryBoxContent(
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  contextDrawerCollapsed: Boolean,
  onCollapseContextDrawerClick: () -> Unit,
  focusRequester: FocusRequester,
  freezeHeight: Boolean,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: () -> Unit,
  onRemoveImageAttachment: (Int) -> Unit,
  hasQueryHistory: Boolean,
  onShowHistoryRequest: () -> Unit,
  showAttachmentsUi: Boolean,
  enabled: Boolean,
  metricsReporter: MetricsReporter,
  projectProvider: ProjectProvider,
  responseMode: ResponseMode,
  queryState: CancellableQueryState,
  modifier: Modifier = Modifier,
) {
  // collectAsState subscribes to each flow, so new attachments or provider lists trigger
  // recomposition of this box.
  val userContextFiles = contextDrawerState.userAttachmentsStateFlow.collectAsState()
  val contextProviders = contextDrawerState.contextProvidersStateFlow.collectAsState()
  // Read as a plain property at composition, unlike the two flow-backed values above.
  val contextProvidersAttachmentCount = contextDrawerState.contextProvidersAttachmentCount
  val cornerRadius = StudioBotComposeUi.Timeline.QueryBox.cornerSize
  val historyPopupController = queryBoxController.historyPopupController
  val shape = RoundedCornerShape(cornerRadius)
  var contentRootModifier = modifier
    .background(StudioBotComposeUi.Timeline.QueryBox.background, shape)
    .border(
      StudioBotComposeUi.Timeline.QueryBox.borderWidth,
      StudioBotComposeUi.Timeline.QueryBox.borderColor,
      shape,
    )
    .pointerHoverIcon(PointerIcon.Text)

  // Tapping anywhere in the query box focuses the text area
  contentRootModifier =
    contentRootModifier.pointerInput(focusRequester) {
      // Keying pointerInput on focusRequester restarts the gesture detector when a different
      // requester is passed, so taps never reach a stale one.
      detectTapGestures(onTap = { focusRequester.requestFocus() })
    }

  Column(
    modifier =
      contentRootModifier.testTag(
        "chat.timeline.content.queryBox.contentRoot"
      ),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Remembered without keys, so it survives recomposition. It starts false and is set to true by
    // both submit wrappers below.
    val modelNameAnimationShouldRun = remember { MutableTransitionState(false) }

    val queryTextAreaSubmitClick: (() -> Unit)? =
      if (onSubmitClick == null) {
        null
      } else {
        // Keyed on the transition state and the callback, so the wrapper keeps its identity across
        // recompositions and is rebuilt only when onSubmitClick changes. The target state is set
        // before the real submit runs.
        remember(modelNameAnimationShouldRun, onSubmitClick) {
          {
            modelNameAnimationShouldRun.targetState = true
            onSubmitClick()
          }
        }
      }

    // Check for up arrow keypress in the query box and potentially show the query history UI
    val queryTextAreaModifier =
      remember(queryBoxController, historyPopupController, hasQueryHistory, onShowHistoryRequest) {
        // A preview handler sees the key before the text field does, so returning true stops the
        // Up arrow from also moving the cursor.
        Modifier.onPreviewKeyEvent { event ->
          // Note that the KeyDown event will only be consumed if onShowHistoryRequest is called.
          when {
            // Example: with empty text, the popup hidden and history present, Up opens history and
            // is consumed. With text "hi" and no Alt, it returns false and the field moves the
            // cursor as usual. Alt+Up opens history even when text is present.
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> {
              val pressingAlt = event.isAltPressed
              // The text is read when the key event arrives, not captured at composition, so the
              // check follows the current contents.
              val queryTextAreaIsEmpty =
                queryBoxController.queryBoxState.textFieldState.text.isEmpty()

              if (
                !historyPopupController.historyPopupVisible &&
                (queryTextAreaIsEmpty || pressingAlt) &&
                hasQueryHistory
              ) {
                onShowHistoryRequest()
                true
              } else {
                false
              }
            }
            else -> {
              false
            }
          }
        }
      }

    QueryTextArea(
      queryBoxController = queryBoxController,
      focusRequester = focusRequester,
      freezeHeight = freezeHeight,
      onSubmitClick = queryTextAreaSubmitClick,
      enabled = enabled,
      modifier = queryTextAreaModifier,
    )

    Spacer(Modifier.height(StudioBotComposeUi.Timeline.QueryBox.textToolbarGapHeight))

    if (showAttachmentsUi) {
      // Render image attachments in the query box, if any
      val imageAttachments = queryBoxController.queryBoxState.imageAttachments

      // The trailing empty lambda is passed as the composable's last content parameter.
      QueryBoxImageAttachments(
        imageAttachments = imageAttachments,
        onRemoveImageAttachment = onRemoveImageAttachment,
        modifier = Modifier.padding(horizontal = 6.dp),
      ) {}
      Spacer(Modifier.height(4.dp))
    }

    // Example: two user files and three provider attachments give a count of 5.
    val attachmentCount =
      userContextFiles.value.size + contextProvidersAttachmentCount
    // Only a null provider list counts as having no providers. An empty list sets this to false,
    // but it still keeps the drawer hidden below.
    val hasNoContextProviders = contextProviders.value == null
    // Same wrapper as for the text area, built in its own remember slot with the same keys.
    val ActionsRowSubmitClick: (() -> Unit)? =
      if (onSubmitClick == null) {
        null
      } else {
        remember(modelNameAnimationShouldRun, onSubmitClick) {
          {
            modelNameAnimationShouldRun.targetState = true
            onSubmitClick()
          }
        }
      }

    ActionsRow(
      attachmentCount = attachmentCount,
      hasNoContextProviders = hasNoContextProviders,
      contextDrawerCollapsed = contextDrawerCollapsed,
      onCollapseContextDrawerClick = onCollapseContextDrawerClick,
      showAttachmentsButton = showAttachmentsUi,
      onAttachClick = onAttachClick,
      hasQueryHistory = hasQueryHistory,
      onShowHistoryRequest = onShowHistoryRequest,
      onSubmitClick = ActionsRowSubmitClick,
      queryState = queryState,
      enabled = enabled,
      metricsReporter = metricsReporter,
      responseMode = responseMode,
      projectProvider = projectProvider,
      modifier = Modifier.padding(horizontal = 6.dp),
    )
    Spacer(Modifier.height(6.dp))

    // When the flag is off or the box is disabled, AnimatedVisibility is not composed at all, so
    // the drawer disappears without its exit animation.
    if (StudioBot.flags.isContextAttachmentEnabled && enabled) {
      // Example: with the drawer expanded, no user files and a non-empty provider list, the drawer
      // shows. A collapsed drawer never shows, whatever it holds.
      val shouldShowContextDrawer =
        (!contextDrawerCollapsed) &&
          (userContextFiles.value.isNotEmpty() || contextProviders.value?.isNotEmpty() == true)
      // Both transitions fade from alpha 0 and resize anchored at the top, using the fast effects
      // and spatial spring tokens.
      AnimatedVisibility(
        visible = shouldShowContextDrawer,
        enter =
          fadeIn(
              spring(
                dampingRatio = MotionTokens.Standard.springFastEffectsDamping,
                stiffness = MotionTokens.Standard.springFastEffectsStiffness,
              ),
              0.0F,
            ) +
            expandVertically(
              spring(
                dampingRatio = MotionTokens.Standard.springFastSpatialDamping,
                stiffness = MotionTokens.Standard.springFastSpatialStiffness,
              ),
              Alignment.Top,
            ),
        exit =
          fadeOut(
              spring(
                dampingRatio = MotionTokens.Standard.springFastEffectsDamping,
                stiffness = MotionTokens.Standard.springFastEffectsStiffness,
              ),
              0.0F,
            ) +
            shrinkVertically(
              spring(
                dampingRatio = MotionTokens.Standard.springFastSpatialDamping,
                stiffness = MotionTokens.Standard.springFastSpatialStiffness,
              ),
              Alignment.Top,
            ),
      ) {
        Column {
          Divider(
            orientation = Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
            thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
          )
          // Set max height for the context drawer to prevent excessive size growth.
          // The height wraps its content until it reaches its maximum height.
          Box(modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp)) {
            // wrapContentHeight lets the drawer size to its content, and heightIn caps it at
            // 250dp.
            ContextDrawer(contextDrawerState = contextDrawerState)
          }
        }
      }
    }
  }
}

/**
 * Shows a non-focusable popup above an inline reference chip. onDismissRequest does nothing, so
 * the popup stays until the caller stops composing it.
 */
@Composable
private fun ReferenceChipTooltip(
    layoutResult: TextLayoutResult,
    reference: QueryBoxState.InlineReference,
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current

    // Vertical distance from the chip to the tooltip: twice the line height plus a small gap.
    val chipTopPadding = density.run {
        // The cursor rectangle's height at the chip's start offset gives the line height in
        // pixels.
        val cursorRect = layoutResult.getCursorRect(reference.range.start)
        val lineHeight = cursorRect.bottom - cursorRect.top
        // Example: a 16px line and 8dp at a density of 2 (16px) give 16 * 2 + 16 = 48px.
        lineHeight.toInt() * 2 + 8.dp.roundToPx()
    }

    // Padding between the text and the TextField's outer border.
    val chipLeftPadding = density.run { 6.dp.roundToPx() }

    // getPathForRange throws IllegalArgumentException when the range is outside the laid-out text.
    // The early return then makes this composable emit nothing.
    val tooltipOffset = try {
        // Place the tooltip above the chip.
        val chipRectStart = layoutResult.getPathForRange(reference.range.start, reference.range.end).bounds
        val x = chipRectStart.left.toInt() + chipLeftPadding
        // The 6dp padding is added to y as well as x, and the scroll offset is subtracted so the
        // tooltip follows the scrolled text. Example: top 40, padding 12, chipTopPadding 48 and
        // scroll 10 give y = -6.
        val y = chipRectStart.top.toInt() + chipLeftPadding - chipTopPadding - scrollState.value
        IntOffset(x, y)
    } catch (e: IllegalArgumentException) {
        // The reference range no longer fits the current text layout; show nothing.
        return
    }

    // The offset is applied from the top-start corner of the popup's parent layout.
    Popup(
        alignment = Alignment.TopStart,
        offset = tooltipOffset,
        onDismissRequest = {},
        properties = PopupProperties(focusable = false),
    ) {
        TooltipContainer(modifier.testTag("chat.timeline.content.referenceInfoPopup.root")) {
            ReferenceChipTooltipContent(reference)
        }
    }
}

/**
 * Returns an offset that places the completion popup above the "@" nearest before the cursor,
 * raised by the popup's estimated height. It returns null when the layout cannot resolve that
 * offset. It reads LocalDensity, so it must be called from composition.
 */
@Composable
private fun getCompletionPopupOffset(queryBoxController: QueryBoxController, textFieldState: TextFieldState, textLayoutResult: TextLayoutResult): IntOffset? {
    val completionPopupController = queryBoxController.completionPopupController
    val pos = textFieldState.selection.end
    // Only text before the selection end is searched. With no "@" there, lastIndexOf gives -1.
    val atIndex = textFieldState.text.subSequence(0, pos).toString().lastIndexOf("@")

    val density = LocalDensity.current
    val completionRowHeight = with(density) { JewelTheme.globalMetrics.rowHeight.toPx() }
    val completionPopupPadding = with(density) { 10.dp.toPx() }

    return try {
        // max(0, atIndex) turns a missing "@" into offset 0, the start of the text. getCursorRect
        // throws for offsets the layout does not contain, and that case returns null below.
        val bounds = textLayoutResult.getCursorRect(max(0, atIndex))

        val x = bounds.topCenter.x.toInt()
        // Example: three items with 24px rows and 20px of padding give 92px, so y sits 92px above
        // the "@" cursor's top. An empty item list leaves only the padding.
        val completionHeight = (completionRowHeight * completionPopupController.items.size) + completionPopupPadding
        val y = (bounds.topCenter.y - completionHeight).toInt()

        IntOffset(x, y)
    } catch (_: IllegalArgumentException) {
        // The offset no longer fits the current text layout.
        null
    }
}
