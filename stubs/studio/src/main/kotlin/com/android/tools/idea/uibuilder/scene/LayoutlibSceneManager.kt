// Stand-in for the host's LayoutlibSceneManager: the rendering of one Compose preview. The host runs layoutlib; this
// stand-in draws a plain picture from the preview's parameters: its function's name and the size its @Preview gives
// (widthDp, heightDp; 320 x 240 when not given).
package com.android.tools.idea.uibuilder.scene

import com.intellij.openapi.application.runReadAction
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import org.jetbrains.kotlin.psi.KtFunction

class LayoutlibSceneManager(val previewFunction: KtFunction) {
  /** A new image of the preview, drawn from the function as it reads now. */
  fun render(): BufferedImage {
    val (name, annotation) = runReadAction {
      previewFunction.name to previewFunction.annotationEntries.firstOrNull { it.shortName?.asString() == "Preview" }?.text.orEmpty()
    }
    fun size(parameter: String, default: Int) =
      Regex("\\b$parameter\\s*=\\s*(\\d+)").find(annotation)?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(16, 2000) ?: default
    val width = size("widthDp", 320)
    val height = size("heightDp", 240)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    try {
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
      g.color = Color(0xF5, 0xF5, 0xF5)
      g.fillRect(0, 0, width, height)
      g.color = Color(0x3F, 0x51, 0xB5)
      g.stroke = BasicStroke(4f)
      g.drawRect(2, 2, width - 4, height - 4)
      g.color = Color(0x21, 0x21, 0x21)
      g.font = Font(Font.SANS_SERIF, Font.BOLD, 16)
      g.drawString(name ?: "Preview", 12, 28)
      g.font = Font(Font.SANS_SERIF, Font.PLAIN, 12)
      g.drawString("$width x $height dp", 12, 48)
    }
    finally {
      g.dispose()
    }
    return image
  }
}
