// Stand-in for Jewel's IconButtonStyle, IconButtonColors and IconButtonMetrics: how an icon button is coloured and sized.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

class IconButtonStyle(val colors: IconButtonColors, val metrics: IconButtonMetrics)

/**
 * Holds colours only, while Jewel's IconButtonColors also picks them per state through
 * backgroundFor and borderFor.
 */
class IconButtonColors(
  val foregroundSelectedActivated: Color,
  val background: Color,
  val backgroundDisabled: Color,
  val backgroundSelected: Color,
  val backgroundSelectedActivated: Color,
  val backgroundFocused: Color,
  val backgroundPressed: Color,
  val backgroundHovered: Color,
  val border: Color,
  val borderDisabled: Color,
  val borderSelected: Color,
  val borderSelectedActivated: Color,
  val borderFocused: Color,
  val borderPressed: Color,
  val borderHovered: Color,
)

class IconButtonMetrics(
  val cornerSize: CornerSize,
  val borderWidth: Dp,
  val padding: PaddingValues,
  val minSize: DpSize,
)
