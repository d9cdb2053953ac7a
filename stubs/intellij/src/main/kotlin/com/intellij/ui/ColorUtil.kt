// Stand-in for the IntelliJ Platform's com.intellij.ui.ColorUtil: a colour as an HTML hex colour (#rrggbb).
package com.intellij.ui

import java.awt.Color

object ColorUtil {
  /** [color] with the alpha [alpha] (0 to 255). */
  @JvmStatic
  fun toAlpha(color: Color, alpha: Int): Color = Color(color.red, color.green, color.blue, alpha)

  @JvmStatic
  fun toHtmlColor(color: Color): String = String.format("#%02x%02x%02x", color.red, color.green, color.blue)
}
