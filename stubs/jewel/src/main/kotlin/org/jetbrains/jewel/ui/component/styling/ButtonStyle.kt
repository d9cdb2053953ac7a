// Stand-in for Jewel's ButtonStyle, ButtonColors and ButtonMetrics (org.jetbrains.jewel.ui.component.styling): how a button
// is coloured and sized in each state.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import org.jetbrains.jewel.foundation.Stroke

class ButtonStyle(
  val colors: ButtonColors,
  val metrics: ButtonMetrics,
  val focusOutlineAlignment: Stroke.Alignment = Stroke.Alignment.Center,
)

/**
 * Holds the brushes and colours only, while Jewel's ButtonColors also picks one per state through
 * backgroundFor, contentFor and borderFor.
 */
class ButtonColors(
  val background: Brush,
  val backgroundDisabled: Brush,
  val backgroundFocused: Brush,
  val backgroundPressed: Brush,
  val backgroundHovered: Brush,
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val border: Brush,
  val borderDisabled: Brush,
  val borderFocused: Brush,
  val borderPressed: Brush,
  val borderHovered: Brush,
)

class ButtonMetrics(
  val cornerSize: CornerSize,
  val padding: PaddingValues,
  val minSize: DpSize,
  val borderWidth: Dp,
  val focusOutlineExpand: Dp,
)
