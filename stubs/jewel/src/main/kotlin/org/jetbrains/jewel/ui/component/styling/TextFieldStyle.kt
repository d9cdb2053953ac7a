// Stand-in for Jewel's TextFieldStyle, TextFieldColors and TextFieldMetrics: how a text field is drawn.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

class TextFieldStyle(
  val colors: TextFieldColors,
  val metrics: TextFieldMetrics,
  val iconButtonStyle: IconButtonStyle? = null,
)

/**
 * Holds colours only, while Jewel's TextFieldColors also picks them per state through
 * backgroundFor, contentFor, borderFor and caretFor.
 */
class TextFieldColors(
  val background: Color,
  val backgroundDisabled: Color,
  val backgroundFocused: Color,
  val backgroundPressed: Color,
  val backgroundHovered: Color,
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val border: Color,
  val borderDisabled: Color,
  val borderFocused: Color,
  val borderPressed: Color,
  val borderHovered: Color,
  val caret: Color,
  val caretDisabled: Color,
  val caretFocused: Color,
  val caretPressed: Color,
  val caretHovered: Color,
  val placeholder: Color,
)

class TextFieldMetrics(
  val borderWidth: Dp,
  val contentPadding: PaddingValues,
  val cornerSize: CornerSize,
  val minSize: DpSize,
)
