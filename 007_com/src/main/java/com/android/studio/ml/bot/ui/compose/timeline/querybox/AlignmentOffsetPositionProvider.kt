package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

class AlignmentOffsetPositionProvider(val alignment: Alignment, val offset: IntOffset) :
  PopupPositionProvider {
  override fun calculatePosition(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize,
  ): IntOffset {
    // Temp rect with zero size that represents alignment point of the parent
    // bounds
    val parentAlignmentPoint = IntSize.Zero
    val anchorAlignmentPoint =
      alignment.align(parentAlignmentPoint, anchorBounds.size, layoutDirection)
    // Negated so that the popup's own alignment point lands on the anchor's. For example, Center
    // with a 100x40 popup gives (-50, -20).
    val popupAlignmentPoint =
      -alignment.align(parentAlignmentPoint, popupContentSize, layoutDirection)

    // We want to resolve the user offset based on layout direction
    val resolvedUserOffset =
      IntOffset(offset.x * (if (layoutDirection == LayoutDirection.Ltr) 1 else -1), offset.y)

    // The x offset is flipped in RTL, so a positive x always moves toward the end edge.
    return anchorBounds.topLeft + anchorAlignmentPoint + popupAlignmentPoint + resolvedUserOffset
  }
}
