// Stand-in for Jewel's border modifier (org.jetbrains.jewel.foundation.modifier): a border drawn inside,
// on or outside the shape's edge.
package org.jetbrains.jewel.foundation.modifier

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.foundation.Stroke

fun Modifier.border(alignment: Stroke.Alignment, width: Dp, color: Color, shape: Shape = RectangleShape): Modifier =
  border(alignment, width, SolidColor(color), shape)

fun Modifier.border(alignment: Stroke.Alignment, width: Dp, brush: Brush, shape: Shape = RectangleShape): Modifier =
  drawBehind {
    val w = width.toPx()
    if (w <= 0f) return@drawBehind
    val inset = when (alignment) {
      Stroke.Alignment.Inside -> w / 2
      Stroke.Alignment.Center -> 0f
      Stroke.Alignment.Outside -> -w / 2
    }
    translate(inset, inset) {
      val outline = shape.createOutline(Size(size.width - 2 * inset, size.height - 2 * inset), layoutDirection, this)
      drawOutline(outline, brush, style = androidx.compose.ui.graphics.drawscope.Stroke(w))
    }
  }
