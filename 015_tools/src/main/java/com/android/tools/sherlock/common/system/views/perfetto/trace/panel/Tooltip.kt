package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.views.constants.Theme
import java.awt.Font
import java.awt.image.BufferedImage

/**
 * A box drawn over the timeline at (x, y): lines of text (a line starting with `\b` is bold), an
 * image, or a loading placeholder.
 */
interface Tooltip {
  /** Where the tooltip is drawn. */
  val area: Area

  fun render(ctx: RenderContext)

  private class Box(private val lines: List<String>, private val image: BufferedImage?, override val area: Area) : Tooltip {
  override fun render(ctx: RenderContext) {
    ctx.fillRect(area.x, area.y, area.width, area.height, Theme.Color.TOOLTIP_BACKGROUND)
    ctx.setColor(Theme.Color.PANEL_BORDER)
    ctx.drawLine(area.x, area.y, area.x + area.width, area.y)
    ctx.drawLine(area.x, area.y + area.height, area.x + area.width, area.y + area.height)
    ctx.drawLine(area.x, area.y, area.x, area.y + area.height)
    ctx.drawLine(area.x + area.width, area.y, area.x + area.width, area.y + area.height)
    if (image != null) {
      ctx.drawImage(image, area.x + PADDING, area.y + PADDING, image.width.toDouble())
      return
    }
    if (lines.isEmpty()) {
      ctx.drawText("Loading...", area.x + PADDING, area.y + PADDING, Theme.Color.TEXT_ALT)
      return
    }
    var y = area.y + PADDING
    for (line in lines) {
      val bold = line.startsWith(BOLD)
      ctx.drawText(line.removePrefix(BOLD), area.x + PADDING, y, Theme.Color.TEXT_MAIN, if (bold) Font.BOLD else Font.PLAIN)
      y += LINE_HEIGHT
    }
  }
  }

  companion object {
    /** A line starting with this is drawn bold. */
    const val BOLD = "\\b"
    private const val PADDING = 6.0
    private const val LINE_HEIGHT = 17.0

    fun forLines(lines: List<String>, x: Double, y: Double): Tooltip {
      val width = lines.maxOfOrNull { line ->
        TextMeasurer.measure(line.removePrefix(BOLD), if (line.startsWith(BOLD)) Font.BOLD else Font.PLAIN).width
      } ?: 0.0
      return Box(lines, null, Area(x, y, width + 2 * PADDING, lines.size * LINE_HEIGHT + 2 * PADDING))
    }

    /** Lines separated by new lines. */
    fun forText(text: String, x: Double, y: Double): Tooltip = forLines(text.split('\n'), x, y)

    fun forImage(image: BufferedImage, x: Double, y: Double): Tooltip =
      Box(emptyList(), image, Area(x, y, image.width + 2 * PADDING, image.height + 2 * PADDING))

    /** The box an image of the given size will take, while it loads. */
    fun forLoading(x: Double, y: Double, width: Double, height: Double): Tooltip =
      Box(emptyList(), null, Area(x, y, width + 2 * PADDING, height + 2 * PADDING))
  }
}
