// Stand-in for the IntelliJ Platform's com.intellij.ui.AnimatedIcon: the "busy" icon, here a still placeholder
// (a blue ring).
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

open class AnimatedIcon : Icon {
  override fun getIconWidth() = 16

  override fun getIconHeight() = 16

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create() as Graphics2D
    g2.color = Color(0x1E, 0x88, 0xE5)
    g2.stroke = BasicStroke(3f)
    g2.drawOval(x + 3, y + 3, 10, 10)
    g2.dispose()
  }

  class Default : AnimatedIcon() {
    companion object {
      @JvmField val INSTANCE = Default()
    }
  }

  companion object {
    /** The client property of a tree or list that lets its renderer's icons animate. */
    const val ANIMATION_IN_RENDERER_ALLOWED = "ANIMATION_IN_RENDERER_ALLOWED"
  }
}
