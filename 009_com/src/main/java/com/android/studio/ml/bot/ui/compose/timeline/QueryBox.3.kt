package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer
import kotlin.math.max

@Composable
private fun ReferenceChipTooltip(
  layoutResult: TextLayoutResult,
  reference: QueryBoxState.InlineReference,
  scrollState: ScrollState,
  modifier: Modifier = Modifier
) {
  val density = LocalDensity.current
  val rect = layoutResult.getCursorRect(reference.range.start)
  val lineHeight = rect.bottom - rect.top
  // Lifts the tooltip 8dp plus two line heights above the chip. For example, at density 2 with
  // 20px lines that is 16 + 40 = 56px.
  val verticalOffsetPx = with(density) { 8.dp.roundToPx() } + lineHeight.toInt() * 2

  val textAreaPaddingPx = with(density) { 6.dp.roundToPx() }

  val offset =
    try {
      val path =
        layoutResult.getPathForRange(reference.range.start, reference.range.end)
      val boxBounds = path.bounds
      val centerX = boxBounds.left.toInt() + textAreaPaddingPx
      val topY =
        boxBounds.top.toInt() + textAreaPaddingPx - verticalOffsetPx - scrollState.value
      IntOffset(centerX, topY)
    } catch (e: IllegalArgumentException) {
      return
    }

  Popup(
    alignment = Alignment.TopStart,
    offset = offset,
    onDismissRequest = {},
    properties = PopupProperties(focusable = false)
  ) {
    TooltipContainer(
      modifier = modifier.testTag("chat.timeline.content.referenceInfoPopup.root")
    ) {
      ReferenceChipContent(reference)
    }
  }
}

@Composable
private fun getCompletionPopupOffset(
  textFieldState: TextFieldState,
  textLayoutResult: TextLayoutResult,
  scrollState: ScrollState
): IntOffset? {
  // caretOffset: the cursor position in the text
  // lastAtIndex: the position of the last '@' at or before caretOffset
  val caretOffset = textFieldState.selection.end
  // Searches backward from the caret. With no '@' the result is -1, which becomes null and shows
  // no popup.
  val lastAtIndex = textFieldState.text.lastIndexOf("@", caretOffset).takeIf { it >= 0 }

  val query = lastAtIndex ?: return null

  val density = LocalDensity.current
  val textAreaTopPaddingPx = with(density) { 6.dp.roundToPx() }
  val popupTopSpacingPx = with(density) { 8.dp.roundToPx() }
  val scrollOffset = scrollState.value

  return try {
    val cursor = textLayoutResult.getCursorRect(max(0, query))

    // position the popup above the '@' and adjust for the text area padding, the
    // popup spacing and the scroll state
    val topPosition = Offset(cursor.topCenter.x, cursor.topCenter.y)
    IntOffset(
      topPosition.x.toInt(),
      topPosition.y.toInt() + textAreaTopPaddingPx - scrollOffset - popupTopSpacingPx
    )
  } catch (e: IllegalArgumentException) {
    null
  }
}
