// Stand-in for Jewel's focusOutline modifier: a focus-coloured outline around the element while it is focused.
package org.jetbrains.jewel.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border

/** A component state that knows whether the component has the focus. */
interface FocusableComponentState {
  val isFocused: Boolean
}

fun Modifier.focusOutline(
  state: FocusableComponentState,
  outlineShape: Shape,
  alignment: Stroke.Alignment = Stroke.Alignment.Outside,
  outlineWidth: Dp = 2.dp,
): Modifier = focusOutline(state.isFocused, outlineShape, alignment, outlineWidth)

fun Modifier.focusOutline(
  showOutline: Boolean,
  outlineShape: Shape,
  alignment: Stroke.Alignment = Stroke.Alignment.Outside,
  outlineWidth: Dp = 2.dp,
): Modifier = if (showOutline) border(alignment, outlineWidth, Color(0xFF3574F0), outlineShape) else this
