package com.android.studio.ml.bot.action.aipopup.ui

import com.intellij.openapi.editor.Editor

import java.awt.Point
import java.awt.Rectangle
import kotlin.math.abs

private const val MAX_COMMENT_LENGTH = 45

/**
 * When a soft wrap begins exactly at offset, its start is used so that offset counts as the start
 * of its visual row. Otherwise the document line start is used.
 */
private fun Editor.startOfLine(offset: Int): Int {
  // Soft wraps mess up the line calculations
  val softWrap = softWrapModel.getSoftWrap(offset)

  return softWrap?.start
      ?: with(document) { getLineStartOffset(getLineNumber(offset)) }
}

private fun Editor.endOfLineOrNextWrap(offset: Int): Int {
  val documentLine = document.getLineNumber(offset)
  val lineEndOffset = document.getLineEndOffset(documentLine)

  // A wrap starting exactly at offset is skipped, so the result is the last offset before the next
  // wrap on this document line.
  for (wrap in softWrapModel.getSoftWrapsForRange(offset, lineEndOffset)) {
    if (wrap.start > offset) {
      //  Identified a soft wrap point in the current line
      return wrap.start -1
    }
  }

  // No soft wraps identified, return line end
  return with(document) { getLineEndOffset(getLineNumber(offset)) }
}

/**
 * Both targets are document offsets. For a selection on one visual row both are its midpoint:
 * selection 10..20 gives (15, 15).
 */
internal fun Editor.computeUpperAndLowerTargets(): Pair<Int, Int> {
  val startOffset = caretModel.primaryCaret.selectionStart
  val endOffset = caretModel.primaryCaret.selectionEnd

  // adjust the end if it's at column 0 to avoid the them being on different lines. The editor appears
  // to think that the last visual position of the line is 1 past the last value of the
  // line. So, if someone selected the first line it will think we should be on the second line
  val adjustedEnd = if ((endOffset != startOffset) && offsetToVisualPosition(endOffset).column == 0) endOffset - 1 else endOffset

  val startVisual = offsetToVisualPosition(startOffset)
  val endVisual = offsetToVisualPosition(adjustedEnd)

  // keep it simple if we are on the same line
  if (startVisual.line == endVisual.line) {
    val top = (startOffset + adjustedEnd) / 2
    return top to top
  }

  val startLine = startOfLine(adjustedEnd)
  val endLine = endOfLineOrNextWrap(startOffset)

  // With start 10 and its row ending at 30, top is 20.
  val top = (endLine + startOffset) / 2  // the end of the first line
  val bottom = (startLine + adjustedEnd) / 2  // the start of the last line

  return top to bottom
}

private fun Rectangle.verticalDistanceTo(p: Point) = abs(p.y - (y + height / 2))

/**
 * Two points that are both inside compare equal. Otherwise the one nearer the vertical centre
 * wins, even if it lies outside.
 */
internal fun Rectangle.compareByDistance(p1: Point, p2: Point): Int = when {
  p1 in this && p2 in this -> 0
  else -> verticalDistanceTo(p1).compareTo(verticalDistanceTo(p2))
}
