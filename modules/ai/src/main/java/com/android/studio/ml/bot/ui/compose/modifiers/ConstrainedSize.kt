package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * Keeps the content between the given sizes: below a minimum it keeps the minimum (and is clipped by the parent)
 * rather than being squeezed, above a maximum it stays at the maximum. Unspecified sizes leave the parent's limit
 * (an unbounded parent's: the minimum).
 */
fun Modifier.constrainedSize(
  minWidth: Dp = Dp.Unspecified,
  maxWidth: Dp = Dp.Unspecified,
  minHeight: Dp = Dp.Unspecified,
  maxHeight: Dp = Dp.Unspecified,
): Modifier = layout { measurable, constraints ->
  fun Dp.pxOr(default: Int) = if (this == Dp.Unspecified) default else roundToPx()
  val minW = minWidth.pxOr(constraints.minWidth)
  val minH = minHeight.pxOr(constraints.minHeight)
  // An unbounded parent (e.g. asking the preferred size) gets the minimum, as scrolling content cannot be unbounded.
  fun Int.boundedOr(min: Int) = if (this == Constraints.Infinity) min else this
  val maxW = minOf(maxWidth.pxOr(constraints.maxWidth), constraints.maxWidth).coerceAtLeast(minW).boundedOr(minW)
  val maxH = minOf(maxHeight.pxOr(constraints.maxHeight), constraints.maxHeight).coerceAtLeast(minH).boundedOr(minH)
  val placeable = measurable.measure(Constraints(minW.coerceAtMost(maxW), maxW, minH.coerceAtMost(maxH), maxH))
  layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}
