// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.IconLoader: icons read from class-path resources
// (PNG, GIF or JPEG; an SVG path is looked up with a .png extension); an icon that cannot be read is a plain grey square.
package com.intellij.openapi.util

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon {
    val resource = aClass.getResource(path) ?: aClass.getResource(path.replace(Regex("\\.svg$"), ".png"))
    return resource?.let { ImageIcon(it) } ?: Placeholder
  }

  /** The icon drawn at half opacity. */
  @JvmStatic
  fun getDisabledIcon(icon: Icon): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f)
      icon.paintIcon(c, g2, x, y)
      g2.dispose()
    }

    override fun getIconWidth() = icon.iconWidth
    override fun getIconHeight() = icon.iconHeight
  }

  private object Placeholder : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = Color(0x8C, 0x8C, 0x8C)
      g.fillRect(x + 2, y + 2, 12, 12)
    }

    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }
}
