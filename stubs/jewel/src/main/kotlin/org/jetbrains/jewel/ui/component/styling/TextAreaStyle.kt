// Stand-in for Jewel's TextAreaStyle, TextAreaColors and TextAreaMetrics: how a text area is drawn.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

class TextAreaStyle(val colors: TextFieldColors, val metrics: TextAreaMetrics)

class TextAreaMetrics(
  val borderWidth: Dp,
  val contentPadding: PaddingValues,
  val cornerSize: CornerSize,
  val minSize: DpSize,
)
