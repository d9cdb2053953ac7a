// Stand-in for the IntelliJ Platform's com.intellij.ui.SimpleTextAttributes: the style and colour of a text fragment.
package com.intellij.ui

import java.awt.Color
import java.awt.Font

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  val fontStyle: Int
    get() = style and (Font.BOLD or Font.ITALIC)

  val isLink: Boolean
    get() = style and STYLE_UNDERLINE != 0

  companion object {
    const val STYLE_PLAIN = Font.PLAIN
    const val STYLE_BOLD = Font.BOLD
    const val STYLE_UNDERLINE = 4

    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
    @JvmField val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color(0xC6, 0x28, 0x28))
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    @JvmField val LINK_ATTRIBUTES = SimpleTextAttributes(STYLE_UNDERLINE, Color(0x2A, 0x6E, 0xD0))
  }
}
