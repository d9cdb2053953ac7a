// Stand-in for the IntelliJ Platform's com.intellij.util.ui.ImageUtil: an AWT image as a BufferedImage, or scaled.
package com.intellij.util.ui

import java.awt.Image
import java.awt.image.BufferedImage

object ImageUtil {
  @JvmStatic
  fun toBufferedImage(image: Image): BufferedImage {
    if (image is BufferedImage) return image
    val buffered = BufferedImage(image.getWidth(null).coerceAtLeast(1), image.getHeight(null).coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    val graphics = buffered.createGraphics()
    graphics.drawImage(image, 0, 0, null)
    graphics.dispose()
    return buffered
  }

  @JvmStatic
  fun scaleImage(image: Image, width: Int, height: Int): Image = image.getScaledInstance(width, height, Image.SCALE_SMOOTH)
}
