// Stand-in for Jewel's Typography class (org.jetbrains.jewel.ui): the theme's text styles, reached as
// JewelTheme.typography (the Typography object of ui.component is one too).
package org.jetbrains.jewel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import org.jetbrains.jewel.foundation.theme.JewelTheme

open class Typography {
  val labelTextStyle: TextStyle
    @Composable get() = JewelTheme.defaultTextStyle
  val labelTextSize: TextUnit
    @Composable get() = labelTextStyle.fontSize
  val regular: TextStyle
    @Composable get() = labelTextStyle
  val medium: TextStyle
    @Composable get() = scaled(0.92f)
  val small: TextStyle
    @Composable get() = scaled(0.85f)
  val h1TextStyle: TextStyle
    @Composable get() = scaled(1.8f)
  val h2TextStyle: TextStyle
    @Composable get() = scaled(1.5f)
  val h3TextStyle: TextStyle
    @Composable get() = scaled(1.25f)

  @Composable
  private fun scaled(factor: Float): TextStyle =
    labelTextStyle.let { it.copy(fontSize = it.fontSize * factor, lineHeight = it.lineHeight * factor) }

  internal companion object {
    val theme = Typography()
  }
}

/** The theme's typography. */
val JewelTheme.Companion.typography: Typography
  @Composable get() = Typography.theme
