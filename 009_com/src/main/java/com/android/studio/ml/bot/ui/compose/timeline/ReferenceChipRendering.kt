/*
 * Paints rounded background chips behind character ranges of laid-out text, in the modifier's
 * drawBehind pass so they sit under the text. For each range, the lines holding its first and last
 * characters decide the shape. A range on one line gets a single pill. A longer range gets a
 * first-line piece squared on the right, full-width bars for the lines between, and a last-line
 * piece squared on the left. Every piece is shifted by the given offset and moved up by the scroll
 * position, so the caller must pass the same ScrollState that scrolls the text.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

fun Modifier.drawReferenceChips(
    textLayoutResult: TextLayoutResult?,
    referenceRanges: List<TextRange>,
    color: Color,
    scrollState: ScrollState? = null,
    offset: Offset = Offset.Zero
): Modifier {
    return this.drawBehind {
        // Until a text layout exists, nothing is drawn.
        val layoutResult = textLayoutResult ?: return@drawBehind

        referenceRanges.forEach { range ->
            try {
                val startLineIndex = layoutResult.getLineForOffset(range.start)
                // The range end is exclusive, so the last character is end - 1; maxOf keeps an
                // empty range on its start line, e.g. range 5..5 gives max(5, 4) = 5.
                val endLineIndex = layoutResult.getLineForOffset(maxOf(range.start, range.end - 1))

                // Scroll position in pixels, subtracted from y so chips move up with scrolled
                // text; 0 without a scroll state.
                val scrollValue = scrollState?.value?.toFloat() ?: 0f
                // Padding is in sp and becomes pixels through toPx, so it follows the font scale;
                // chips grow only vertically, 1sp above and below.
                val horizontalPadding = 0.sp
                val verticalPadding = 1.sp

                if (startLineIndex == endLineIndex) {
                    // Single Line
                    drawSingleLineChip(
                        layoutResult,
                        color,
                        range,
                        offset,
                        scrollValue,
                        horizontalPadding,
                        verticalPadding
                    )
                } else {
                    // Multiline
                    drawMultilineChip(
                        layoutResult,
                        color,
                        range,
                        offset,
                        startLineIndex,
                        endLineIndex,
                        scrollValue,
                        horizontalPadding,
                        verticalPadding
                    )
                }
            } catch (_: IllegalArgumentException) {
                // Invalid Range
            }
        }
    }
}

private fun DrawScope.drawSingleLineChip(
    layoutResult: TextLayoutResult,
    color: Color,
    range: TextRange,
    offset: Offset,
    scrollValue: Float,
    horizontalPadding: TextUnit,
    verticalPadding: TextUnit
) {
    // The path outlines the glyph boxes of the range, and its bounds give the chip size before
    // padding.
    val path = layoutResult.getPathForRange(range.start, range.end)
    val bounds = path.bounds

    val paddingH = toPx(horizontalPadding)
    val paddingV = toPx(verticalPadding)

    val width = bounds.width + (paddingH * 2)
    val height = bounds.height + (paddingV * 2)
    // Half the height gives fully round ends, e.g. bounds 20px tall with 2px padding each side
    // gives height 24 and radius 12.
    val cornerRadius = height / 2

    // Moving up and left by the padding keeps the padded pill centred on the text.
    val topLeft = bounds.topLeft + offset - Offset(paddingH, scrollValue + paddingV)

    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = Size(width, height),
        cornerRadius = CornerRadius(cornerRadius)
    )
}

private fun DrawScope.drawMultilineChip(
    layoutResult: TextLayoutResult,
    color: Color,
    range: TextRange,
    offset: Offset,
    startLineIndex: Int,
    endLineIndex: Int,
    scrollValue: Float,
    horizontalPadding: TextUnit,
    verticalPadding: TextUnit
) {
    drawChipFirstLine(
        layoutResult,
        startLineIndex,
        range,
        horizontalPadding,
        verticalPadding,
        offset,
        scrollValue,
        color
    )
    // Only lines strictly between the first and last get a full bar, so a range spanning two lines
    // draws none here.
    for (i in (startLineIndex + 1) until endLineIndex) {
        drawChipIntermediateLine(layoutResult, i, scrollValue, offset, color)
    }
    drawChipLastLine(
        layoutResult,
        endLineIndex,
        range,
        horizontalPadding,
        verticalPadding,
        offset,
        scrollValue,
        color
    )
}

private fun DrawScope.drawChipFirstLine(
    layoutResult: TextLayoutResult,
    lineIndex: Int,
    range: TextRange,
    horizontalPadding: TextUnit,
    verticalPadding: TextUnit,
    offset: Offset,
    scrollValue: Float,
    color: Color
): Float {
    val lineEnd = layoutResult.getLineEnd(lineIndex)
    // getLineEnd bounds the path to the rest of the first line after the range start.
    val path = layoutResult.getPathForRange(range.start, lineEnd)
    val bounds = path.bounds

    val paddingH = toPx(horizontalPadding)
    val paddingV = toPx(verticalPadding)

    // The piece runs from the text's left edge to the right edge of the drawing area, so it
    // reaches offset.x plus the draw width.
    val width = this.size.width - bounds.left + paddingH
    val height = bounds.height + (paddingV * 2)
    val cornerRadius = height / 2

    val topLeft = bounds.topLeft + offset - Offset(paddingH, scrollValue + paddingV)

    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = Size(width, height),
        cornerRadius = CornerRadius(cornerRadius)
    )
    // Square off the right end so the chip continues onto the next line.
    val rectStartX = topLeft.x + width - cornerRadius
    // One radius wide at the right end, covering that end's rounded corners.
    val rectWidth = cornerRadius

    drawRect(
        color = color,
        topLeft = Offset(rectStartX, topLeft.y),
        size = Size(rectWidth, height)
    )
    return height
}

private fun DrawScope.drawChipIntermediateLine(
    layoutResult: TextLayoutResult,
    lineIndex: Int,
    scrollValue: Float,
    offset: Offset,
    color: Color
) {
    val multiParagraph = layoutResult.multiParagraph
    // The bar ignores where the text on the line ends: it spans the whole draw width at the line's
    // full height, with no padding.
    val line = Offset(multiParagraph.getLineLeft(lineIndex), multiParagraph.getLineTop(lineIndex))
    val lineWidth = this.size.width
    val lineHeight = multiParagraph.getLineHeight(lineIndex)
    val lineTopLeft = line + offset - Offset(0f, scrollValue)
    drawRect(
        color = color,
        topLeft = lineTopLeft,
        size = Size(lineWidth, lineHeight)
    )
}

private fun DrawScope.drawChipLastLine(
    layoutResult: TextLayoutResult,
    lineIndex: Int,
    range: TextRange,
    horizontalPadding: TextUnit,
    verticalPadding: TextUnit,
    offset: Offset,
    scrollValue: Float,
    color: Color
): Float {
    // The path starts at the first character of the last line and ends at the range end.
    val lineStart = layoutResult.getLineStart(lineIndex)
    val path = layoutResult.getPathForRange(lineStart, range.end)
    val bounds = path.bounds

    val paddingH = toPx(horizontalPadding)
    val paddingV = toPx(verticalPadding)

    // Padding is added only on the right, since the left end is squared against the previous line.
    val width = bounds.width + paddingH
    val height = bounds.height + (paddingV * 2)
    val cornerRadius = height / 2

    // No horizontal shift, so the left edge stays at the text's start; only the vertical padding
    // moves it up.
    val topLeft = bounds.topLeft + offset - Offset(0f, scrollValue + paddingV)

    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = Size(width, height),
        cornerRadius = CornerRadius(cornerRadius)
    )

    // Square off the left end so the chip continues from the previous line.
    drawRect(
        color = color,
        topLeft = Offset(offset.x, topLeft.y),
        size = Size(cornerRadius, height)
    )
    return height
}
