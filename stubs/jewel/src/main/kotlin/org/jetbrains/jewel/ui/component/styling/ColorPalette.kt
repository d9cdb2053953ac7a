// Stand-in for Jewel's ColorPalette: the theme's palette of greys.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

class ColorPalette(private val gray: List<Color>) {
  /** The [index]th grey (1-based, light to dark), or null if the palette has none there. */
  fun grayOrNull(index: Int): Color? = gray.getOrNull(index - 1)
}
