// Stand-in for Jewel's JewelTheme (org.jetbrains.jewel.foundation.theme): the theme's values, light or dark
// as the host's Swing look and feel is (or as OverrideDarkMode says).
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.GlobalColors
import org.jetbrains.jewel.foundation.GlobalMetrics

/** Whether the theme is dark; by default read from the Swing panel background's brightness. */
val LocalIsDarkTheme = compositionLocalOf { swingLooksDark() }

private fun swingLooksDark(): Boolean {
  val c = javax.swing.UIManager.getColor("Panel.background") ?: return false
  return (c.red * 299 + c.green * 587 + c.blue * 114) / 1000 < 128
}

class JewelTheme private constructor() {
  companion object {
    /** A name that changes with the theme (callers key remembered values on it). */
    val name: String
      @Composable get() = if (isDark) "Stand-in Dark" else "Stand-in Light"

    val isDark: Boolean
      @Composable get() = LocalIsDarkTheme.current

    val globalColors: GlobalColors
      @Composable get() = if (isDark) GlobalColors.dark else GlobalColors.light

    val globalMetrics: GlobalMetrics
      @Composable get() = GlobalMetrics.default

    val contentColor: Color
      @Composable get() = LocalContentColor.current.takeOrElse { globalColors.text.normal }

    val defaultTextStyle: TextStyle
      @Composable get() = LocalTextStyle.current.let { if (it.color == Color.Unspecified) it.copy(color = contentColor) else it }

    val editorTextStyle: TextStyle
      @Composable get() = defaultTextStyle.copy(fontFamily = FontFamily.Monospace, fontSize = 13.sp)
  }
}

private inline fun Color.takeOrElse(block: () -> Color): Color = if (this != Color.Unspecified) this else block()

/** Lays out [content] with the theme dark or light, whatever the host's look and feel is. */
@Composable
fun OverrideDarkMode(isDark: Boolean, content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalIsDarkTheme provides isDark, content = content)
}
