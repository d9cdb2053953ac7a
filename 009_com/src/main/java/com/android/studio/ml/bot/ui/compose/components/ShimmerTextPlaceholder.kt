/*
 * Draws a two-line shimmering placeholder for a chat message on a Canvas. Two independent
 * animations drive it: an infinite transition slides the gradient's coordinate shift from -1 to 1,
 * and two one-shot scale animations grow the bars from zero width when the composable first
 * appears. The brush is rebuilt whenever the offset or the theme changes. Row and gap heights come
 * from the current text style, so the placeholder matches the height of two real text lines.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LayoutTags

import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Palette for the dark theme; its four entries line up with the four stops passed to the brush.
 */
private val darkThinkingColors = listOf(
  Color(0xFF35538F),
  Color(0xFF583D7A),
  Color(0xFF2E436E),
  Color(0xFF35538F),
)

/**
 * Light-theme palette with the same four-entry layout as the dark one.
 */
private val lightThinkingColors = listOf(
  Color(0xFFA0BDF8),
  Color(0xFFBFA1F8),
  Color(0xFF88ADF7),
  Color(0xFFA0BDF8),
)

/**
 * Renders a text-line shimmer placeholder.
 *
 * @param tag test tag for finding components in the UI test
 * @param modifier [Modifier] applied to this placeholder
 */
@Composable
fun ShimmerTextPlaceholder(
  tag: LayoutTags.Timeline.Content.History.Message,
  modifier: Modifier = Modifier,
) {
  // Animate gradient offset
  val gradientTransition = rememberInfiniteTransition("Message${tag.index}_shimmer_placeholder")
  // The offset runs -1 to 1 over 2000 ms and then restarts from -1, because infiniteRepeatable
  // defaults to restart mode.
  val gradientXOffset: Float by
    gradientTransition.animateFloat(
      initialValue = -1f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(animation = tween(durationMillis = 2000, easing = EaseInOut)),
      label = "Message${tag.index}_shimmer_placeholder_offset",
    )

  // Row scale
  var targetXScale by remember { mutableFloatStateOf(0f) }
  // The first bar grows from 0 to full width over 600 ms.
  val animatedXScaleFirstRow by
    animateFloatAsState(
      targetValue = targetXScale,
      animationSpec = tween(durationMillis = 600),
    )
  // The second bar waits 300 ms, then grows over 200 ms, so it finishes at 500 ms, before the
  // first bar.
  val animatedXScaleSecondRow by
    animateFloatAsState(
      targetValue = targetXScale,
      animationSpec = tween(durationMillis = 200, delayMillis = 300),
    )
  // This runs only once, on first composition, so both bars animate up from 0 exactly once.
  LaunchedEffect(Unit) { targetXScale = 1f }

  // Gradient
  val isDark = JewelTheme.isDark
  val brush by
    remember(isDark) {
      // Reading gradientXOffset inside derivedStateOf rebuilds the brush on every animation frame,
      // and the remember key rebuilds it when the theme flips.
      derivedStateOf {
        CssGradientBrush(
          angle = 35.0,
          colors = if (isDark) darkThinkingColors else lightThinkingColors,
          stops = listOf(0f, 0.33f, 0.67f, 1f),
          tiling = 2f,
          coordinateShift = Offset(gradientXOffset, 0f),
        )
      }
    }

  // Text/Gap height
  val textStyle = JewelTheme.defaultTextStyle
  val density = LocalDensity.current
  // With 13sp font, 16sp line height and density 1, each row is 13dp and the gap is 3dp, giving a
  // 29dp canvas.
  var rowHeight by remember(textStyle, density) { mutableStateOf(with(density) { textStyle.fontSize.toDp() }) }
  var gapHeight by remember(textStyle, density) { mutableStateOf(with(density) { textStyle.lineHeight.toDp() } - rowHeight) }

  // Draw
  Canvas(modifier = modifier.height(rowHeight * 2 + gapHeight).testTag(tag.shimmerPlaceholder)) {
    // Each bar is 4dp shorter than its row and drawn 2dp down, which leaves 2dp of padding above
    // and below it.
    val rowHeightPx = (rowHeight - 4.dp).toPx()
    val cornerSizePx = 4.dp.toPx()

    // Draw rows
    drawRoundRect(
      brush = brush,
      topLeft = Offset(0f, 2.dp.toPx()),
      size = Size(size.width * animatedXScaleFirstRow, rowHeightPx),
      cornerRadius = CornerRadius(cornerSizePx, cornerSizePx),
    )

    // The second bar starts below the first row and the gap, and it is at most 40% of the canvas
    // width.
    drawRoundRect(
      brush = brush,
      topLeft = Offset(0f, (rowHeight + gapHeight + 2.dp).toPx()),
      size = Size(size.width * 0.4f * animatedXScaleSecondRow, rowHeightPx),
      cornerRadius = CornerRadius(cornerSizePx, cornerSizePx),
    )
  }
}
