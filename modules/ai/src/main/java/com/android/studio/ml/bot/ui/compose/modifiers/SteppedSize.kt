package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp

/** Lays the content out at the widest multiple of [step] that fits, kept between [minSize] and [maxSize]. */
fun Modifier.constrainedSize(minSize: Dp, maxSize: Dp, step: Dp): Modifier = layout { measurable, constraints ->
  val stepPx = step.roundToPx().coerceAtLeast(1)
  val available = if (constraints.hasBoundedWidth) constraints.maxWidth else maxSize.roundToPx()
  val width = (available / stepPx * stepPx).coerceIn(minSize.roundToPx(), maxSize.roundToPx()).coerceAtMost(available.coerceAtLeast(0))
  val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
  layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}
