// Stand-in for the IDE's com.android.tools.adtui.common.ColoredIconGenerator: an icon painted in one colour.
package com.android.tools.adtui.common

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.image.BufferedImage
import javax.swing.Icon

object ColoredIconGenerator {
  @JvmStatic
  fun generateColoredIcon(icon: Icon, color: Color): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val image = BufferedImage(icon.iconWidth.coerceAtLeast(1), icon.iconHeight.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
      val ig = image.createGraphics()
      icon.paintIcon(c, ig, 0, 0)
      ig.composite = AlphaComposite.SrcIn
      ig.color = color
      ig.fillRect(0, 0, image.width, image.height)
      ig.dispose()
      g.drawImage(image, x, y, null)
    }
    override fun getIconWidth() = icon.iconWidth
    override fun getIconHeight() = icon.iconHeight
  }
}
