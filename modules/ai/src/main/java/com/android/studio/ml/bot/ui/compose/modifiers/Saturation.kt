/*
 * Modifier that draws its content through an offscreen layer whose paint applies a saturation
 * colour matrix, so all of the content, children included, is recoloured at once.
 */
package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas

/** Draws the content with its colours' saturation scaled by [saturation] (0 grey, 1 unchanged). */
fun Modifier.saturation(saturation: Float): Modifier = drawWithCache {
  // Built in drawWithCache, so the paint is made again only when the size or the state it reads
  // changes, not on every frame.
  val paint = Paint().apply { colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(saturation) }) }
  onDrawWithContent {
    drawIntoCanvas { canvas ->
      canvas.saveLayer(Rect(0f, 0f, size.width, size.height), paint)
      drawContent()
      canvas.restore()
    }
  }
}
