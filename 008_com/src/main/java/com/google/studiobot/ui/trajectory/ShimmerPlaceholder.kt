/*
 * Draws an animated two-bar loading placeholder on a Canvas, sized from the theme's default text
 * style. An infinite transition sweeps the gradient offset from -1 to 1 every 2000 ms. Two
 * one-shot animations grow the bar widths from zero after the first composition. The gradient
 * brush is rebuilt whenever the offset or the dark/light theme changes, and both bars share it.
 */
package com.google.studiobot.ui.trajectory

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.graphics.cssLinearGradient

/**
 * A simple two-row ShimmerPlaceholder. Two short shimmering bars simulate paragraph content to give
 * the idea of thinking.
 */
@Composable
internal fun ShimmerPlaceholder(modifier: Modifier = Modifier) {
    // Shimmer state for the placeholder
    val infiniteTransition = rememberInfiniteTransition(label = "shimmer_placeholder")
    // Offset of the gradient
    val offsetX by infiniteTransition.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2000, easing = EaseInOut)),
        label = "shimmer_placeholder_offset"
    )

    // Scale of the placeholder (row width)
    val targetXScale = remember { mutableFloatStateOf(0f) }
    // Grows the first bar over 600 ms once the shared target changes from 0 to 1.
    val xScale1 by animateFloatAsState(
        targetValue = targetXScale.floatValue,
        animationSpec = tween(durationMillis = 600)
    )
    // Starts after a 300 ms delay and runs for 200 ms, so the second bar finishes at 500 ms, just
    // before the first bar finishes at 600 ms.
    val xScale2 by animateFloatAsState(
        targetValue = targetXScale.floatValue,
        animationSpec = tween(durationMillis = 200, delayMillis = 300)
    )
    LaunchedEffect(Unit) {
        // Runs once after the first composition. Because the target starts at 0, both widths
        // animate up from zero instead of appearing at full size.
        targetXScale.floatValue = 1f
    }

    // Creating the CSS gradient from the "thinkingColors"
    val isDark = JewelTheme.isDark
    // Keyed on offsetX, so a new brush is built on every animation frame. The four colors pair
    // with the four color stops.
    val gradient = remember(isDark, offsetX) {
        val colors = if (isDark) darkThinkingColors else lightThinkingColors
        Brush.cssLinearGradient(
            angle = 35.0,
            colors = colors,
            colorStops = listOf(0.0f, 0.33f, 0.67f, 1.0f),
            repeating = 2.0f,
            offset = Offset(offsetX, 0f)
        )
    }

    // Rows height (calculated based on the current text style)
    val textStyle = JewelTheme.defaultTextStyle
    val density = LocalDensity.current
    // Row height equals the font size in dp, and the gap is line height minus font size. For
    // example, 13 sp text with 16 sp line height at font scale 1 gives 13 dp rows and a 3 dp gap.
    val rowHeight by remember(textStyle, density) {
        mutableStateOf(with(density) { textStyle.fontSize.toDp() })
    }
    val rowGap by remember(textStyle, density) {
        mutableStateOf(with(density) { textStyle.lineHeight.toDp() } - rowHeight)
    }

    // Canvas drawing with the two shimmering rows
    Canvas(
        modifier = modifier
            .height(rowHeight * 2 + rowGap)
            .testTag("trajectory.timeline.content.history.shimmerPlaceholder")
    ) {
        // Each bar is 4 dp shorter than its row and drawn 2 dp lower, leaving a 2 dp margin above
        // and below. For example, 13 dp rows give 9 dp bars.
        val heightPx = (rowHeight - 4.dp).toPx()
        val heightRadiusPx = 4.dp.toPx()
        val radius = CornerRadius(heightRadiusPx, heightRadiusPx)

        // Row 1: 100% of width
        drawRoundRect(
            brush = gradient,
            topLeft = Offset(0f, 2.dp.toPx()),
            size = Size(size.width * xScale1, heightPx),
            cornerRadius = radius
        )

        // Row 2: 40% of width
        drawRoundRect(
            brush = gradient,
            topLeft = Offset(0f, (rowHeight + rowGap + 2.dp).toPx()),
            size = Size(size.width * 0.4f * xScale2, heightPx),
            cornerRadius = radius
        )
    }
}
/**
 * The first and last entries match, so the gradient ends on the color it starts with and its
 * repeats join without a jump.
 */
private val darkThinkingColors = listOf(
    Color(0xFF35538F),
    Color(0xFF583D7A),
    Color(0xFF2E436E),
    Color(0xFF35538F)
)
private val lightThinkingColors = listOf(
    Color(0xFFA0BDF8),
    Color(0xFFBFA1F8),
    Color(0xFF88ADF7),
    Color(0xFFA0BDF8)
)
