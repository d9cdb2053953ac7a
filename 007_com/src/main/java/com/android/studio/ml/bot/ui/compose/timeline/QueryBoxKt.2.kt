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
import kotlin.math.max
import org.jetbrains.jewel.foundation.theme.JewelTheme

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
        val cursorRect = layoutResult.getCursorRect(reference.range.start)
        val lineHeight = cursorRect.bottom - cursorRect.top
        // At density 2 and a 20px line this gives 20 * 2 + 16 = 56px.
        lineHeight.toInt() * 2 + 8.dp.roundToPx()
    }

    // Padding between the text and the TextField's outer border.
    val chipLeftPadding = density.run { 6.dp.roundToPx() }

    val tooltipOffset = try {
        // Place the tooltip above the chip.
        val chipRectStart = layoutResult.getPathForRange(reference.range.start, reference.range.end).bounds
        val x = chipRectStart.left.toInt() + chipLeftPadding
        // Layout coordinates ignore scrolling, so the scroll value is subtracted to follow the
        // visible chip.
        val y = chipRectStart.top.toInt() + chipLeftPadding - chipTopPadding - scrollState.value
        IntOffset(x, y)
    } catch (e: IllegalArgumentException) {
        // The reference range no longer fits the current text layout; show nothing.
        return
    }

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
 * Returns null when the cursor position no longer matches the text layout.
 */
@Composable
private fun getCompletionPopupOffset(queryBoxController: QueryBoxController, textFieldState: TextFieldState, textLayoutResult: TextLayoutResult): IntOffset? {
    val completionPopupController = queryBoxController.completionPopupController
    val pos = textFieldState.selection.end
    val atIndex = textFieldState.text.subSequence(0, pos).toString().lastIndexOf("@")

    val density = LocalDensity.current
    val completionRowHeight = with(density) { JewelTheme.globalMetrics.rowHeight.toPx() }
    val completionPopupPadding = with(density) { 10.dp.toPx() }

    return try {
        // With no "@" before the cursor, lastIndexOf gives -1, which is clamped so the popup
        // anchors at the start of the text.
        val bounds = textLayoutResult.getCursorRect(max(0, atIndex))

        val x = bounds.topCenter.x.toInt()
        // Rows are stacked above the "@". With 24px rows, 3 items and 10px padding the height is
        // 82px, so y is 82px above the cursor top.
        val completionHeight = (completionRowHeight * completionPopupController.items.size) + completionPopupPadding
        val y = (bounds.topCenter.y - completionHeight).toInt()

        IntOffset(x, y)
    } catch (_: IllegalArgumentException) {
        // The offset no longer fits the current text layout.
        null
    }
}
