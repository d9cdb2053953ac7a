package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.ui.graphics.cssLinearGradient

/**
 * A linear gradient at a CSS [angle] (0 points up, 90 to the right) through [colors] at [stops], repeated [tiling]
 * times across the drawn box and moved by [coordinateShift].
 */
fun CssGradientBrush(
  angle: Double,
  colors: List<Color>,
  stops: List<Float>? = null,
  tiling: Float = 1f,
  coordinateShift: Offset = Offset.Zero,
): Brush = Brush.cssLinearGradient(angle, colors, stops, tiling, coordinateShift)
