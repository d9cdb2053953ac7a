// Stand-in for the IntelliJ Platform's com.intellij.ui.RelativeFont: a font size relative to another font's.
package com.intellij.ui

import java.awt.Font

class RelativeFont private constructor(private val scale: Float, private val style: Int? = null) {
  fun derive(font: Font): Font =
    if (style == null) font.deriveFont(font.size2D * scale) else font.deriveFont(style, font.size2D * scale)

  /** Gives [component] its own font derived this way; returns the component. */
  fun <T : java.awt.Component> install(component: T): T = component.apply { font = derive(font) }

  companion object {
    @JvmField val SMALL = RelativeFont(1f / 1.1f)
    @JvmField val NORMAL = RelativeFont(1f)
    @JvmField val BOLD = RelativeFont(1f, Font.BOLD)
    @JvmField val ITALIC = RelativeFont(1f, Font.ITALIC)
  }
}
