/*
 * Draws fading edges over scrollable content. The two public entry points, one for a ScrollState
 * and one for a ScrollbarAdapter, reduce the scroll position to an above check and a below check.
 * A shared private modifier draws a gradient at the top or bottom, after the content, whenever the
 * matching check holds.
 */
package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fades the content into [color] at the top while it is scrolled down and at the bottom while more of it lies
 * below, so that scrollable content shows it continues.
 */
fun Modifier.verticalScrollScrim(scrollState: ScrollState, color: Color, height: Dp = 16.dp): Modifier =
  scrim(color, height, { scrollState.value > 0 }, { scrollState.value < scrollState.maxValue })

/**
 * More content lies below while offset plus viewport size is still short of the content size.
 */
fun Modifier.verticalScrollScrim(scrollbarAdapter: ScrollbarAdapter, color: Color, height: Dp = 16.dp): Modifier =
  scrim(color, height, { scrollbarAdapter.scrollOffset > 0.0 }, {
    scrollbarAdapter.scrollOffset + scrollbarAdapter.viewportSize < scrollbarAdapter.contentSize
  })

private fun Modifier.scrim(color: Color, height: Dp, above: () -> Boolean, below: () -> Boolean): Modifier =
  drawWithContent {
    drawContent()
    // Capped at half the height so the two scrims never overlap: a 40 px tall area with a 16 dp
    // scrim at 2x density gets 20 px per scrim, not 32.
    val scrimHeight = height.toPx().coerceAtMost(size.height / 2)
    if (above()) {
      drawRect(Brush.verticalGradient(listOf(color, Color.Transparent), 0f, scrimHeight), size = Size(size.width, scrimHeight))
    }
    if (below()) {
      val top = size.height - scrimHeight
      drawRect(
        Brush.verticalGradient(listOf(Color.Transparent, color), top, size.height),
        topLeft = Offset(0f, top),
        size = Size(size.width, scrimHeight),
      )
    }
  }
