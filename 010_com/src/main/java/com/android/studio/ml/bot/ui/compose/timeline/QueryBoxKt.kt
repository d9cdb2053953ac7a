/*
 * Renders the chat query box's text area together with its completion popup and a tooltip for
 * hovered inline references. QueryTextArea builds one modifier chain covering the height clamp,
 * focus, history and completion popup keys, basic hotkeys, reference hover and chip drawing, and
 * passes it to HeightAutoSizingTextArea. The text area reports its TextLayoutResult back into
 * remembered state. The next composition reads that state to draw chips, to place the popup
 * through getCompletionPopupOffset and to place the tooltip through ReferenceChipTooltip. Hover
 * state and its pending job are shared with handleReferenceHover and are cleared on every text
 * change.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.HeightAutoSizingTextArea
import com.android.studio.ml.bot.ui.compose.modifiers.animateContentHeight
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopup
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.handleReferenceHover
import kotlinx.coroutines.Job
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.textAreaStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer

/**
 * Lays out the query text area with its hotkeys, completion popup, reference hover and chip
 * drawing.
 */
@Composable
internal fun QueryTextArea(
  queryBoxController: QueryBoxController,
  focusRequester: FocusRequester,
  freezeHeight: Boolean,
  onSubmitClick: (() -> Unit)?,
  enabled: Boolean,
  productBrandingProvider: ProductBrandingProvider,
  modifier: Modifier = Modifier,
  textAreaModifier: Modifier = Modifier,
  popupModifier: Modifier = Modifier,
) {
  val focusManager = LocalFocusManager.current
  // Set by onSizeChanged to the last measured height. It stays Unspecified until the first
  // measure, so freezing before then leaves the normal min/max clamp in place.
  val currentHeightDp = remember { mutableStateOf(Dp.Unspecified) }
  // Keyed on freezeHeight, so the height is captured only when the flag flips. For example, if the
  // area measured 120.dp and freezeHeight turns true, min and max both become 120.dp until the
  // flag turns false again.
  val fixedHeightDp =
    remember(freezeHeight) {
      mutableStateOf(
        if (freezeHeight) {
          currentHeightDp.value
        } else Dp.Unspecified
      )
    }
  val density = LocalDensity.current

  val textFieldState = queryBoxController.queryBoxState.textFieldState

  val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
  val hoveredReference = remember { mutableStateOf<QueryBoxState.InlineReference?>(null) }
  val referenceHoverJob = remember { mutableStateOf<Job?>(null) }

  // Any edit can shift reference ranges, so a stale hovered reference and any pending hover job
  // are dropped whenever the text changes.
  LaunchedEffect(textFieldState.text) {
    hoveredReference.value = null
    referenceHoverJob.value?.cancel()
    referenceHoverJob.value = null
  }

  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    val verticalScroll = rememberScrollState()

    val borderlessTextAreaStyle = rememberBorderlessTextAreaStyle()

    // A specified frozen height pins min and max to the same value. Otherwise the QueryBox min/max
    // constants bound the auto-sizing.
    val effectiveHeight = fixedHeightDp.value
    val minHeight =
      if (effectiveHeight.isSpecified) effectiveHeight
      else StudioBotComposeUi.Timeline.QueryBox.minTextAreaHeight
    val maxHeight =
      if (effectiveHeight.isSpecified) effectiveHeight
      else StudioBotComposeUi.Timeline.QueryBox.maxTextAreaHeight

    val newTextAreaModifier =
      textAreaModifier
        .fillMaxWidth()
        .padding(6.dp)
        .heightIn(min = minHeight, max = maxHeight)
        .animateContentHeight(
          animationSpec =
            spring(
              stiffness = Spring.StiffnessHigh,
            ),
          alignment = Alignment.BottomCenter,
        )

    // Holds the layout from the previous pass, because onTextLayout writes the state after layout.
    // On the first composition it is null, so chips, hover hit-testing and the popup all wait for
    // a recomposition.
    val localTextLayoutResult = textLayoutResult.value
    val coroutineScope = rememberCoroutineScope()

    val finalTextAreaModifier =
      newTextAreaModifier
        .onSizeChanged { currentHeightDp.value = with(density) { it.height.toDp() } }
        .focusRequester(focusRequester)
        .handleHistoryPopupKeys(queryBoxController.historyPopupController)
        .handleCompletionPopupHotKeys(
          localTextLayoutResult,
          queryBoxController,
          queryBoxController.completionPopupController,
        )
        .handleBasicHotkeys(textFieldState, focusManager, onSubmitClick)
        .testTag("chat.timeline.content.queryBox.textArea")
        .handleReferenceHover(
          inlineReferences = queryBoxController.queryBoxState.inlineReferences,
          verticalScroll = { verticalScroll.value },
          referenceHoverJob = { referenceHoverJob.value },
          layoutResult = localTextLayoutResult,
          coroutineScope = coroutineScope,
          setReferenceHoverJob = { referenceHoverJob.value = it },
          hoveredReference = { hoveredReference.value = it },
        )

    // Only the ranges are needed for drawing. Hover handling receives the full inlineReferences
    // list.
    val ranges = queryBoxController.queryBoxState.inlineReferences.map { it.range }
    // Shifts chip drawing by the theme's text-area border width on both axes. For example, a 1.dp
    // border at density 2 gives Offset(2f, 2f).
    val oldOffset =
      with(density) {
        val borderWidth = JewelTheme.textAreaStyle.metrics.borderWidth
        Offset(x = borderWidth.toPx(), y = borderWidth.toPx())
      }

    val finalTextAreaModifierWithChips =
      finalTextAreaModifier.drawReferenceChips(
        textLayoutResult = localTextLayoutResult,
        referenceRanges = ranges,
        color = StudioBotComposeUi.Timeline.QueryBox.chipColor,
        scrollState = verticalScroll,
        offset = oldOffset,
      )

    // onTextLayout receives a function rather than a result. Calling it and storing the value in
    // state is what feeds localTextLayoutResult on the next composition.
    HeightAutoSizingTextArea(
      state = textFieldState,
      borderlessTextAreaStyle,
      verticalScroll,
      placeholder = {
        val context = productBrandingProvider.queryBoxHint(StudioBot.flags.isContextAttachmentEnabled, StudioBot.flags.isFolderContextSelectionEnabled)
        Text(context)
      },
      modifier = finalTextAreaModifierWithChips,
      onTextLayout = {
        val layoutResult = it()
        textLayoutResult.value = layoutResult
      },
      enabled = enabled,
    )

    // The completion popup and the reference tooltip exist only when the context attachment flag
    // is on and a layout is available.
    val layoutResult = if (localTextLayoutResult != null && StudioBot.flags.isContextAttachmentEnabled) {
      localTextLayoutResult
    } else {
      null
    }

    if (layoutResult != null) {
      val completionPopupController = queryBoxController.completionPopupController
      val offset = getCompletionPopupOffset(queryBoxController, textFieldState, layoutResult)

      // While the history popup is visible, both the completion popup and the reference tooltip
      // are left out of composition. The tooltip also depends on offset being non-null.
      if (offset != null && !queryBoxController.historyPopupController.historyPopupVisible) {
        CompletionPopup(
          completionPopupController = completionPopupController,
          offset = offset,
          onDismissRequest = { queryBoxController.resetCompletionState(isCancelled = true) },
          onAcceptCompletion = { queryBoxController.onCompletionAccepted(layoutResult) },
        )

        val currentlyHoveredReference = hoveredReference.value
        if (currentlyHoveredReference != null) {
          ReferenceChipTooltip(
            layoutResult,
            currentlyHoveredReference,
            verticalScroll,
            popupModifier,
          )
        }
      }
    }
  }
}

/**
 * Places a non-focusable popup above the hovered reference. The vertical lift is two line heights
 * plus 8.dp, so a 20px line at density 1 lifts it 48px. The 6.dp inset is added to both x and y,
 * and the scroll value is subtracted so the popup follows scrolled text.
 */
@Composable
private fun ReferenceChipTooltip(
  layoutResult: TextLayoutResult,
  reference: QueryBoxState.InlineReference,
  scrollState: ScrollState,
  modifier: Modifier = Modifier,
) {
  val density = LocalDensity.current
  // How far the tooltip is moved up from the top of the reference.
  val totalVerticalOffsetPx =
    with(density) {
      // The cursor rect height at the reference start serves as the line height.
      val lineHeight = layoutResult.getCursorRect(reference.range.start).height.toInt()
      lineHeight * 2 + 8.dp.roundToPx()
    }
  val horizontalOffsetPx = with(density) { 6.dp.roundToPx() }
  val screenOffset =
    try {
      // These are the bounds of the path covering the whole range. For a range that wraps lines,
      // left and top come from the combined box, not from the first character.
      with(layoutResult.getPathForRange(reference.range.start, reference.range.end).bounds) {
        IntOffset(
          left.toInt() + horizontalOffsetPx,
          top.toInt() + horizontalOffsetPx - totalVerticalOffsetPx - scrollState.value,
        )
      }
    } catch (@Suppress("unused") e: IllegalArgumentException) {
      // The reference range can't be resolved in the current layout, so no tooltip is shown.
      return
    }
  // onDismissRequest does nothing, so the popup disappears only by leaving composition, for
  // example when hoveredReference is cleared.
  Popup(
    alignment = Alignment.TopStart,
    offset = screenOffset,
    properties = PopupProperties(focusable = false),
    onDismissRequest = {},
  ) {
    TooltipContainer(modifier.testTag("chat.timeline.content.referenceInfoPopup.root")) {
      ReferenceChipTooltipContent(reference)
    }
  }
}

/**
 * Anchors the completion popup above the last "@" before the cursor, with its height estimated
 * from the item count. For example, 3 items with a 24px row height plus 10px padding give 82px, so
 * y is the cursor top minus 82. Returns null when the layout rejects the index.
 */
@Composable
private fun getCompletionPopupOffset(
  queryBoxController: QueryBoxController,
  textFieldState: TextFieldState,
  textLayoutResult: TextLayoutResult,
): IntOffset? {
  val popupController = queryBoxController.completionPopupController
  // The end of the selection is treated as the cursor, so with text selected the search runs up to
  // the selection's end.
  val cursorOffset = textFieldState.selection.end
  val atSignIndex =
    textFieldState.text
      .subSequence(startIndex = 0, endIndex = cursorOffset)
      .toString()
      .lastIndexOf("@")
  return with(LocalDensity.current) {
    val itemHeightPx = JewelTheme.globalMetrics.rowHeight.toPx()
    val popupInputPaddingPx = 10.dp.toPx()
    val completionPopupHeight =
      popupController.items.size.toFloat() * itemHeightPx + popupInputPaddingPx
    try {
      // With no "@" before the cursor, lastIndexOf gives -1, which is coerced to 0 and anchors the
      // popup at the start of the text.
      val cursorRect = textLayoutResult.getCursorRect(atSignIndex.coerceAtLeast(0))
      IntOffset(
        cursorRect.topCenter.x.toInt(),
        (cursorRect.topCenter.y - completionPopupHeight).toInt(),
      )
    } catch (@Suppress("unused") e: IllegalArgumentException) {
      null
    }
  }
}
