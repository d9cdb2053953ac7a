// Stand-in for the IntelliJ Platform's com.intellij.ui.RelativeFont: a font size relative to another font's.
package com.intellij.ui

import java.awt.Font

class RelativeFont private constructor(private val scale: Float) {
  fun derive(font: Font): Font = font.deriveFont(font.size2D * scale)

  companion object {
    @JvmField val SMALL = RelativeFont(1f / 1.1f)
    @JvmField val NORMAL = RelativeFont(1f)
  }
}
