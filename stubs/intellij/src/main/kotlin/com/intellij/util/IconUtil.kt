// Stand-in for the IntelliJ Platform's com.intellij.util.IconUtil: icon transformations.
package com.intellij.util

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon
import kotlin.math.roundToInt

object IconUtil {
  /** [icon] drawn [scale] times its size. */
  @JvmStatic
  fun scale(icon: Icon, ancestor: Component?, scale: Float): Icon = object : Icon {
    // Ignores ancestor, which the platform uses to find the scale context.
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.translate(x, y)
      g2.scale(scale.toDouble(), scale.toDouble())
      icon.paintIcon(c, g2, 0, 0)
      g2.dispose()
    }
    override fun getIconWidth() = (icon.iconWidth * scale).roundToInt()
    override fun getIconHeight() = (icon.iconHeight * scale).roundToInt()
  }
}
