// Stand-in for Jewel's CircularProgressIndicator and IndeterminateHorizontalProgressBar: a turning arc and a
// sliding bar.
package org.jetbrains.jewel.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Both indicators here use this one fixed colour, whereas Jewel's indicators take their colours
 * from the theme's progress styles.
 */
private val progressColor = Color(0xFF3574F0)

@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier) {
  val angle by rememberInfiniteTransition(label = "progress")
    .animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "angle")
  Canvas(modifier.size(16.dp)) {
    val w = size.minDimension / 8
    drawArc(progressColor, angle, 270f, false, style = Stroke(w), topLeft = Offset(w / 2, w / 2), size = Size(size.width - w, size.height - w))
  }
}

@Composable
fun IndeterminateHorizontalProgressBar(modifier: Modifier = Modifier) {
  val pos by rememberInfiniteTransition(label = "bar")
    .animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart), label = "pos")
  Canvas(modifier.fillMaxWidth().height(4.dp)) {
    drawRect(progressColor.copy(alpha = 0.2f))
    val barWidth = size.width / 3
    drawRect(progressColor, topLeft = Offset(pos * (size.width + barWidth) - barWidth, 0f), size = Size(barWidth, size.height))
  }
}
