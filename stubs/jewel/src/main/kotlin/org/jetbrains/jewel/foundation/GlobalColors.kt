// Stand-in for Jewel's GlobalColors: the theme's border, outline, text and background colours.
package org.jetbrains.jewel.foundation

import androidx.compose.ui.graphics.Color

class GlobalColors(
  val borders: BorderColors,
  val outlines: OutlineColors,
  val text: TextColors,
  val panelBackground: Color,
) {
  class BorderColors(val normal: Color, val focused: Color, val disabled: Color)
  class OutlineColors(val focused: Color, val warning: Color, val error: Color)
  class TextColors(val normal: Color, val selected: Color, val disabled: Color, val info: Color, val warning: Color, val error: Color)

  companion object {
    /**
     * In this stub the light and dark colours are fixed values; in Jewel the bridge reads the
     * global colours from the IDE's look and feel.
     */
    val light = GlobalColors(
      BorderColors(normal = Color(0xFFC9CCD6), focused = Color(0xFF3574F0), disabled = Color(0xFFDFE1E5)),
      OutlineColors(focused = Color(0xFF3574F0), warning = Color(0xFFE0A000), error = Color(0xFFD03030)),
      TextColors(
        normal = Color(0xFF1E1F22), selected = Color(0xFF1E1F22), disabled = Color(0xFFA8ADBD),
        info = Color(0xFF6C707E), warning = Color(0xFFA46704), error = Color(0xFFC7222D),
      ),
      panelBackground = Color(0xFFF7F8FA),
    )
    val dark = GlobalColors(
      BorderColors(normal = Color(0xFF4E5157), focused = Color(0xFF3574F0), disabled = Color(0xFF43454A)),
      OutlineColors(focused = Color(0xFF3574F0), warning = Color(0xFFC29E4A), error = Color(0xFFDB5C5C)),
      TextColors(
        normal = Color(0xFFDFE1E5), selected = Color(0xFFFFFFFF), disabled = Color(0xFF6F737A),
        info = Color(0xFF9DA0A8), warning = Color(0xFFD6AE58), error = Color(0xFFFF6B6B),
      ),
      panelBackground = Color(0xFF2B2D30),
    )
  }
}
