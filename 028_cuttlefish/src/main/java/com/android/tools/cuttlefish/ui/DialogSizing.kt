package com.android.tools.cuttlefish.ui

import com.intellij.ui.ScreenUtil
import com.intellij.util.ui.JBUI
import org.jetbrains.annotations.VisibleForTesting
import java.awt.Component
import java.awt.Dimension
import java.awt.Rectangle

/**
 * These sizes are unscaled pixels. They pass through JBUI.scale before being compared with screen
 * sizes.
 */
private const val DEFAULT_WIDTH = 800
private const val MIN_WIDTH = 400
private const val MIN_HEIGHT = 250
private const val MAX_WIDTH_FRACTION = 0.85
private const val MAX_HEIGHT_FRACTION = 0.65

/**
 * Convenience wrapper: resolves the screen rectangle for [component] and computes the adaptive
 * size for it, scaled with [JBUI.scale].
 */
fun adaptiveScrollPaneSize(component: Component, defaultHeight: Int): Dimension =
  computeAdaptiveSize(ScreenUtil.getScreenRectangle(component), defaultHeight, JBUI::scale)

/**
 * Computes a [Dimension] for a [JBScrollPane]'s preferred size, capped to fit within [screen].
 * Separated from [adaptiveScrollPaneSize] so the logic can be tested.
 *
 * @param screen target screen rectangle.
 * @param defaultHeight raw vertical preferred size before screen-aware capping.
 * @param scale [JBUI.scale].
 */
@VisibleForTesting
fun computeAdaptiveSize(screen: Rectangle, defaultHeight: Int, scale: (Int) -> Int): Dimension =
  Dimension(
    fitToScreen(scale(DEFAULT_WIDTH), scale(MIN_WIDTH), screen.width, MAX_WIDTH_FRACTION),
    fitToScreen(scale(defaultHeight), scale(MIN_HEIGHT), screen.height, MAX_HEIGHT_FRACTION),
  )

/** Clamps [preferred] to at most [maxFraction] of [screenSize]; an unknown screen size leaves it as is. */
private fun fitToScreen(preferred: Int, min: Int, screenSize: Int, maxFraction: Double): Int {
  // A zero or negative size means the screen is unknown, so no cap is applied.
  if (screenSize <= 0) return preferred
  val maxAvailable = (screenSize * maxFraction).toInt()
  // The minimum is lowered to the cap so coerceIn never gets min > max, which would throw. For
  // example, a 300px-high screen gives a cap of 195, so a scaled minimum of 250 becomes 195 and
  // the result is 195.
  return preferred.coerceIn(min.coerceAtMost(maxAvailable), maxAvailable)
}
