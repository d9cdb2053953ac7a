package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * Keeps the content between the given sizes: below a minimum it keeps the minimum (and is clipped by the parent)
 * rather than being squeezed, above a maximum it stays at the maximum. Unspecified sizes leave the parent's limit.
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
  val maxW = minOf(maxWidth.pxOr(constraints.maxWidth), constraints.maxWidth).coerceAtLeast(minW)
  // Measured for its preferred size (no height limit), the content keeps its minimum height, as a scrolling page needs a bound.
  val maxH = minOf(maxHeight.pxOr(if (constraints.hasBoundedHeight) constraints.maxHeight else minH), constraints.maxHeight).coerceAtLeast(minH)
  val placeable = measurable.measure(Constraints(minW.coerceAtMost(maxW), maxW, minH.coerceAtMost(maxH), maxH))
  layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}
