// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.KotlinIcons: a placeholder icon, one solid shape.
package org.jetbrains.kotlin.idea

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object KotlinIcons {
  /** A Kotlin class: a blue square. */
  @JvmField val CLASS: Icon = square(Color(0x41, 0x7F, 0xE0))

  /** A Kotlin function: an orange square. */
  @JvmField val FUNCTION: Icon = square(Color(0xE0, 0x8A, 0x2E))

  private fun square(color: Color): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = color
      g.fillRect(x + 3, y + 3, 10, 10)
    }

    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }

  /** A Kotlin file: a purple square. */
  @JvmField val FILE: Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = Color(0x7F, 0x52, 0xFF)
      g.fillRect(x + 3, y + 3, 10, 10)
    }

    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }
}
