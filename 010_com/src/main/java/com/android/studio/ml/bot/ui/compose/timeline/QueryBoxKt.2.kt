package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer
import org.jetbrains.jewel.foundation.theme.JewelTheme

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
      val lineHeight = layoutResult.getCursorRect(reference.range.start).height.toInt()
      // Two line heights plus 8dp. For example, a 20px line at density 1 gives 48px.
      lineHeight * 2 + 8.dp.roundToPx()
    }
  val horizontalOffsetPx = with(density) { 6.dp.roundToPx() }
  val screenOffset =
    try {
      with(layoutResult.getPathForRange(reference.range.start, reference.range.end).bounds) {
        // The top subtracts scrollState.value so the tooltip follows the reference when the
        // field's content is scrolled.
        IntOffset(
          left.toInt() + horizontalOffsetPx,
          top.toInt() + horizontalOffsetPx - totalVerticalOffsetPx - scrollState.value,
        )
      }
    } catch (@Suppress("unused") e: IllegalArgumentException) {
      // The reference range can't be resolved in the current layout, so no tooltip is shown.
      return
    }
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

@Composable
private fun getCompletionPopupOffset(
  queryBoxController: QueryBoxController,
  textFieldState: TextFieldState,
  textLayoutResult: TextLayoutResult,
): IntOffset? {
  val popupController = queryBoxController.completionPopupController
  val cursorOffset = textFieldState.selection.end
  val atSignIndex =
    textFieldState.text
      .subSequence(startIndex = 0, endIndex = cursorOffset)
      .toString()
      .lastIndexOf("@")
  return with(LocalDensity.current) {
    val itemHeightPx = JewelTheme.globalMetrics.rowHeight.toPx()
    val popupInputPaddingPx = 10.dp.toPx()
    // The popup is placed above the "@" by its full height. For example, 5 items at 24px rows plus
    // 10px padding gives 130px.
    val completionPopupHeight =
      popupController.items.size.toFloat() * itemHeightPx + popupInputPaddingPx
    try {
      // lastIndexOf gives -1 when no "@" precedes the cursor, so the popup is then anchored at the
      // start of the text.
      val cursorRect = textLayoutResult.getCursorRect(atSignIndex.coerceAtLeast(0))
      IntOffset(
        cursorRect.topCenter.x.toInt(),
        (cursorRect.topCenter.y - completionPopupHeight).toInt(),
      )
    } catch (@Suppress("unused") e: IllegalArgumentException) {
      // No offset when the cursor position can't be resolved in this layout.
      null
    }
  }
}
