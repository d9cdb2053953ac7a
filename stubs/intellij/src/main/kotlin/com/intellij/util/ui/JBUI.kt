// Stand-in for the IntelliJ Platform's com.intellij.util.ui.JBUI: sizes are left to Java's own HiDPI scaling.
package com.intellij.util.ui

object JBUI {
  /** [i] unscaled pixels in this host's pixels; Java 9+ scales the whole UI itself, so they are the same. */
  @JvmStatic
  fun scale(i: Int): Int = i

  @JvmStatic
  fun emptyInsets(): java.awt.Insets = java.awt.Insets(0, 0, 0, 0)

  @JvmStatic
  fun size(width: Int, height: Int): java.awt.Dimension = java.awt.Dimension(width, height)

  @JvmStatic
  fun insets(all: Int): java.awt.Insets = java.awt.Insets(all, all, all, all)

  fun insetsBottom(bottom: Int): java.awt.Insets = java.awt.Insets(0, 0, bottom, 0)

  fun insets(topBottom: Int, leftRight: Int): java.awt.Insets = java.awt.Insets(topBottom, leftRight, topBottom, leftRight)

  fun insets(top: Int, left: Int, bottom: Int, right: Int): JBInsets = JBInsets(top, left, bottom, right)

  object Fonts {
    @JvmStatic
    fun smallFont(): JBFont = JBFont.small()

    @JvmStatic
    fun label(): JBFont = JBFont.label()
  }

  object Borders {
    @JvmStatic
    fun empty(): javax.swing.border.Border = javax.swing.BorderFactory.createEmptyBorder()

    @JvmStatic
    fun empty(offsets: Int): javax.swing.border.Border = javax.swing.BorderFactory.createEmptyBorder(offsets, offsets, offsets, offsets)

    @JvmStatic
    fun empty(topAndBottom: Int, leftAndRight: Int): javax.swing.border.Border =
      javax.swing.BorderFactory.createEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

    @JvmStatic
    fun empty(top: Int, left: Int, bottom: Int, right: Int): javax.swing.border.Border =
      javax.swing.BorderFactory.createEmptyBorder(top, left, bottom, right)

    @JvmStatic
    fun emptyLeft(offset: Int): javax.swing.border.Border = empty(0, offset, 0, 0)

    @JvmStatic
    fun emptyRight(offset: Int): javax.swing.border.Border = empty(0, 0, 0, offset)
  }

  object CurrentTheme {
    object Focus {
      @JvmStatic fun focusColor(): java.awt.Color = java.awt.Color(0x35, 0x74, 0xF0)
    }

    object DefaultTabs {
      @JvmStatic fun underlineColor(): java.awt.Color = java.awt.Color(0x35, 0x74, 0xF0)

      @JvmStatic fun inactiveUnderlineColor(): java.awt.Color = java.awt.Color(0x9C, 0xA7, 0xB8)
    }

    object Component {
      /** The width of a combo box's arrow button. */
      @JvmField val ARROW_AREA_WIDTH: java.util.function.Supplier<Int> = java.util.function.Supplier { 20 }
    }

    object List {
      @JvmField val BACKGROUND: java.awt.Color = java.awt.Color.WHITE
    }

    object Label {
      @JvmStatic fun disabledForeground(): java.awt.Color = java.awt.Color.GRAY
    }

    object CustomFrameDecorations {
      @JvmStatic fun separatorForeground(): java.awt.Color = java.awt.Color(0xD3, 0xD5, 0xDB)
    }

    object Banner {
      @JvmField val WARNING_BACKGROUND: java.awt.Color = java.awt.Color(0xFF, 0xF4, 0xD6)
      @JvmField val WARNING_BORDER_COLOR: java.awt.Color = java.awt.Color(0xE0, 0xA0, 0x1E)
    }
  }
}
