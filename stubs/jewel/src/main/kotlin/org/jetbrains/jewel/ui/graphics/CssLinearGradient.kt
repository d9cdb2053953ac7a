// Stand-in for Jewel's Brush.cssLinearGradient: a linear gradient at a CSS angle (0 = upwards, 90 = to the
// right) across the drawn box, repeated the given number of times and shifted by an offset.
package org.jetbrains.jewel.ui.graphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

fun Brush.Companion.cssLinearGradient(
  angle: Double,
  colors: List<Color>,
  colorStops: List<Float>? = null,
  repeating: Float = 1f,
  offset: Offset = Offset.Zero,
): Brush = object : ShaderBrush() {
  override fun createShader(size: Size): Shader {
    val rad = Math.toRadians(angle)
    val dx = sin(rad).toFloat()
    val dy = -cos(rad).toFloat()
    val length = (abs(size.width * dx) + abs(size.height * dy)) / repeating.coerceAtLeast(0.0001f)
    val center = Offset(size.width / 2, size.height / 2) + offset
    val half = Offset(dx * length / 2, dy * length / 2)
    return LinearGradientShader(center - half, center + half, colors, colorStops, TileMode.Repeated)
  }
}
