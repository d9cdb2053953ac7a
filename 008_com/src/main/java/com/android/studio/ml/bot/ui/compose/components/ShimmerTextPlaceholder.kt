/*
 * Draws a placeholder of two rounded bars, sized to two lines of the theme's default text and
 * filled with a moving colour gradient. An infinite transition sweeps a horizontal offset from -1
 * to 1 every two seconds, and the gradient brush is rebuilt from that offset and the theme's dark
 * flag. Both bar widths are scaled by animated fractions that follow one shared target. The bar
 * geometry comes from the text style's font size and line height, converted through the current
 * density.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.EaseInOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.graphics.cssLinearGradient

/**
 * The first and last colours match, so both ends of the gradient meet in the same colour; the
 * light list mirrors this layout.
 */
private val darkThinkingColors = listOf(
  Color(0xFF35538F.toInt()),
  Color(0xFF583D7A.toInt()),
  Color(0xFF2E436E.toInt()),
  Color(0xFF35538F.toInt())
)
private val lightThinkingColors = listOf(
  Color(0xFFA0BDF8.toInt()),
  Color(0xFFBFA1F8.toInt()),
  Color(0xFF88ADF7.toInt()),
  Color(0xFFA0BDF8.toInt())
)

@Composable
fun ShimmerTextPlaceholder(
  tag: LayoutTags.Timeline.Content.History.Message,
  modifier: Modifier = Modifier
) {
  // The label includes the message index, so each message's animation gets its own label.
  val transition = rememberInfiniteTransition(label = "Message${tag.index}_shimmer_placeholder")
  val offset by transition.animateFloat(
    initialValue = -1f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(
      tween(durationMillis = 2000, easing = EaseInOut),
    ),
    label = "Message${tag.index}_shimmer_placeholder_offset",
  )

  // Both width animations follow this one target; the second bar starts 300 ms later and finishes
  // in 200 ms, ending at 500 ms, just before the first bar's 600 ms.
  var targetWidth by remember { mutableFloatStateOf(0f) }
  val animatedWidth1 by animateFloatAsState(
    targetValue = targetWidth,
    animationSpec = tween(durationMillis = 600, delayMillis = 0)
  )
  val animatedWidth2 by animateFloatAsState(
    targetValue = targetWidth,
    animationSpec = tween(durationMillis = 200, delayMillis = 300)
  )
  LaunchedEffect(Unit) {
    targetWidth = 1f
  }
  val isDark = JewelTheme.isDark
  // Because the offset is a key, the brush is rebuilt on every animation frame as well as on a
  // theme switch.
  val gradientBrush = remember(isDark, offset) {
    Brush.cssLinearGradient(
      35.0,
      if (isDark) darkThinkingColors else lightThinkingColors,
      listOf(0f, 0.33f, 0.67f, 1f),
      2f,
      offset = Offset(offset, 0f),
    )
  }

  // Compute the total height: 2 lines of text plus some spacing
  val textStyle = JewelTheme.defaultTextStyle
  val density = LocalDensity.current
  var lineHeightDp by remember(textStyle, density) { mutableStateOf(with(density) { textStyle.fontSize.toDp() }) }
  val margin = 2.dp
  // The spacing is the line height minus the font size; for example, a 16 dp line height with a 13
  // dp font gives 3 dp, so the canvas is 13 × 2 + 3 = 29 dp tall.
  var rowSpacing by remember(textStyle, density) { mutableStateOf(with(density) { textStyle.lineHeight.toDp() } - lineHeightDp) }

  Canvas(
    modifier = modifier.height(lineHeightDp * 2 + rowSpacing).testTag(tag.shimmerPlaceholder),
  ) {
    // Each bar is trimmed by the margin above and below; with the 13 dp example, each bar is 9 dp
    // tall.
    val rectHeight = (lineHeightDp - margin * 2).toPx()
    val radius = 4.dp.toPx()
    val cornerRadius = CornerRadius(radius, radius)

    drawRoundRect(
      brush = gradientBrush,
      topLeft = Offset(0f, margin.toPx()),
      size = Size(size.width * animatedWidth1, rectHeight),
      cornerRadius = cornerRadius,
    )
    // The second bar starts one line plus the spacing plus the margin down (18 dp in the example)
    // and is at most 40% of the canvas width.
    drawRoundRect(
      brush = gradientBrush,
      topLeft = Offset(0f, (lineHeightDp + rowSpacing + margin).toPx()),
      size = Size(size.width * 0.4f * animatedWidth2, rectHeight),
      cornerRadius = cornerRadius,
    )
  }
}
