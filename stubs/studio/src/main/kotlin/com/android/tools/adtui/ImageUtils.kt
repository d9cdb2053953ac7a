// Stand-in for the IDE's com.android.tools.adtui.ImageUtils: image scaling.
package com.android.tools.adtui

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.roundToInt

object ImageUtils {
  /** [image] scaled by [scale] in both directions (at least one pixel each), smoothly. */
  @JvmStatic
  fun scale(image: BufferedImage, scale: Double): BufferedImage {
    val width = (image.width * scale).roundToInt().coerceAtLeast(1)
    val height = (image.height * scale).roundToInt().coerceAtLeast(1)
    val type = if (image.type == BufferedImage.TYPE_CUSTOM) BufferedImage.TYPE_INT_ARGB else image.type
    return BufferedImage(width, height, type).also {
      val g = it.createGraphics()
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
      g.drawImage(image, 0, 0, width, height, null)
      g.dispose()
    }
  }
}
