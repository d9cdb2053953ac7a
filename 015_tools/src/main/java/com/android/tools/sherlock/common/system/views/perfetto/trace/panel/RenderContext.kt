package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.views.constants.Theme
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage

/**
 * Draws the timeline's panels on a Swing [Graphics2D]. Overlays (tooltips, drag areas) are drawn
 * after everything else, by [renderOverlays].
 */
class RenderContext(private val g: Graphics2D) {
  private val overlays = mutableListOf<Pair<java.awt.geom.AffineTransform, (RenderContext) -> Unit>>()

  init {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g.font = TextMeasurer.getFont(Font.PLAIN, FONT_SIZE)
  }

  /** Which end of a text too long for its box is cut. */
  enum class Truncate {
    LEFT,
    RIGHT,
  }

  var color: Color
    get() = g.color
    set(value) {
      g.color = value
    }

  @JvmName("useColor")
  fun setColor(color: Color) {
    g.color = color
  }

  /** The part being drawn, in the current coordinates. */
  val clip: Shape
    get() = g.clip ?: Rectangle2D.Double(-1e9, -1e9, 2e9, 2e9)

  fun fillRect(x: Double, y: Double, w: Double, h: Double, color: Color) {
    g.color = color
    g.fill(Rectangle2D.Double(x, y, w, h))
  }

  /** A slice: a filled box, at least one pixel wide. */
  fun fillSliceRect(x: Double, y: Double, w: Double, h: Double, color: Color) = fillRect(x, y, maxOf(w, 1.0), h, color)

  fun drawLine(x1: Double, y1: Double, x2: Double, y2: Double) {
    g.stroke = BasicStroke(1f)
    g.draw(Line2D.Double(x1, y1, x2, y2))
  }

  fun drawLine(x1: Double, y1: Double, x2: Double, y2: Double, color: Color) {
    g.color = color
    drawLine(x1, y1, x2, y2)
  }

  /** A line [width] pixels wide. */
  fun drawLine(x1: Double, y1: Double, x2: Double, y2: Double, color: Color, width: Int) {
    val old = g.stroke
    g.stroke = java.awt.BasicStroke(width.toFloat())
    g.color = color
    g.draw(Line2D.Double(x1, y1, x2, y2))
    g.stroke = old
  }

  fun drawCircle(x: Double, y: Double, radius: Double, color: Color) {
    g.color = color
    g.fill(Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius))
  }

  /** A diamond centred on (cx, cy). */
  fun fillDiamond(cx: Double, cy: Double, w: Double, h: Double, color: Color) =
    fillPolygon(doubleArrayOf(cx - w / 2, cx, cx + w / 2, cx), doubleArrayOf(cy, cy - h / 2, cy, cy + h / 2), color)

  fun fillPolygon(xs: DoubleArray, ys: DoubleArray, color: Color) {
    val path = Path2D.Double()
    for (i in xs.indices) {
      if (i == 0) path.moveTo(xs[i], ys[i]) else path.lineTo(xs[i], ys[i])
    }
    path.closePath()
    g.color = color
    g.fill(path)
  }

  /** Fills the path that [build] makes, in the current colour. */
  fun withPath(build: (Path2D.Double) -> Unit) {
    val path = Path2D.Double()
    build(path)
    fillPath(path)
  }

  fun fillPath(path: Path2D) = g.fill(path)

  fun drawText(text: String, x: Double, y: Double, color: Color, style: Int = Font.PLAIN) {
    g.color = color
    g.font = TextMeasurer.getFont(style, FONT_SIZE)
    g.drawString(text, x.toFloat(), (y + g.fontMetrics.ascent).toFloat())
  }

  /** Text centred vertically in the [h] high row at [y]. */
  fun drawTextCenterVert(text: String, x: Double, y: Double, h: Double, color: Color) =
    drawText(text, x, y + (h - textHeight()) / 2, color)

  fun drawTextLeftTruncate(text: String, x: Double, y: Double, w: Double, h: Double, color: Color) =
    drawTextTruncate(text, x, y, w, h, color, Truncate.LEFT)

  /** Text in the box, vertically centred, with the [truncate] end cut with "…" when too long. */
  fun drawTextTruncate(text: String, x: Double, y: Double, w: Double, h: Double, color: Color, truncate: Truncate) {
    val fitted = fit(text, w, truncate) ?: return
    drawTextCenterVert(fitted, x, y, h, color)
  }

  /** Text centred in the box, its end cut when too long. */
  fun drawTextRightTruncateCenter(text: String, x: Double, y: Double, w: Double, h: Double, color: Color) {
    val fitted = fit(text, w, Truncate.RIGHT) ?: return
    drawTextCenterVert(fitted, x + (w - width(fitted)) / 2, y, h, color)
  }

  /** Text centred in the box; when it does not fit, [shortText] is tried, its start cut if needed. */
  fun drawTextCenteredLeftTruncate(text: String, shortText: String, x: Double, y: Double, w: Double, h: Double, color: Color) {
    val fitted = (if (width(text) <= w) text else null) ?: fit(shortText, w, Truncate.LEFT) ?: return
    drawTextCenterVert(fitted, x + (w - width(fitted)) / 2, y, h, color)
  }

  /** Text centred in the box, in [sizePx] type, drawn only when it fits whole. */
  fun drawTextIfFits(text: String, x: Double, y: Double, w: Double, h: Double, color: Color, sizePx: Float = FONT_SIZE) {
    val bounds = TextMeasurer.measure(text, Font.PLAIN, sizePx)
    if (bounds.width > w || bounds.height > h) return
    g.color = color
    g.font = TextMeasurer.getFont(Font.PLAIN, sizePx)
    g.drawString(text, (x + (w - bounds.width) / 2).toFloat(), (y + (h - bounds.height) / 2 + g.fontMetrics.ascent).toFloat())
  }

  /** A small rounded label of [h] height. */
  fun drawChip(text: String, x: Double, y: Double, h: Double, color: Color) {
    val w = width(text) + 8
    g.color = color
    g.draw(java.awt.geom.RoundRectangle2D.Double(x, y, w, h, h / 2, h / 2))
    drawTextCenterVert(text, x + 4, y, h, color)
  }

  /** The icon, vertically centred in the [h] high row at [y]. */
  fun drawIcon(icon: Theme.Icon, x: Double, y: Double, h: Double) = drawIcon(icon.get(), x, y, h)

  fun drawIcon(icon: javax.swing.Icon, x: Double, y: Double, h: Double) {
    icon.paintIcon(null, g, x.toInt(), (y + (h - icon.iconHeight) / 2).toInt())
  }

  /** The image scaled to [w] wide. */
  fun drawImage(image: BufferedImage, x: Double, y: Double, w: Double) {
    val h = image.height * w / image.width
    g.drawImage(image, x.toInt(), y.toInt(), w.toInt(), h.toInt(), null)
  }

  /** Runs [draw] with drawing limited to the rectangle. */
  fun withClip(x: Double, y: Double, w: Double, h: Double, draw: () -> Unit) {
    val old = g.clip
    g.clip(Rectangle2D.Double(x, y, w, h))
    try {
      draw()
    } finally {
      g.clip = old
    }
  }

  /** Runs [draw] with the origin moved to (dx, dy). */
  fun withTranslation(dx: Double, dy: Double, draw: () -> Unit) {
    g.translate(dx, dy)
    try {
      draw()
    } finally {
      g.translate(-dx, -dy)
    }
  }

  /** Draws [draw] over everything else, once the panels are drawn. */
  fun addOverlay(area: Area, draw: (RenderContext) -> Unit) {
    overlays.add(g.transform to draw)
  }

  /** Draws the overlays added while drawing the panels. */
  fun renderOverlays() {
    val old = g.transform
    val oldClip = g.clip
    g.clip = null
    for ((transform, draw) in overlays) {
      g.transform = transform
      draw(this)
    }
    overlays.clear()
    g.transform = old
    g.clip = oldClip
  }

  private fun width(text: String): Double = TextMeasurer.measure(text, g.font.style, g.font.size2D).width

  private fun textHeight(): Double = g.fontMetrics.height.toDouble()

  /** The text, cut with "…" at the [truncate] end to fit in [w]; null when not even "…" fits. */
  private fun fit(text: String, w: Double, truncate: Truncate): String? {
    if (width(text) <= w) return text
    if (width(ELLIPSIS) > w) return null
    var keep = text.length
    while (keep > 0) {
      keep--
      val candidate = if (truncate == Truncate.RIGHT) text.take(keep) + ELLIPSIS else ELLIPSIS + text.takeLast(keep)
      if (width(candidate) <= w) return candidate
    }
    return ELLIPSIS
  }

  companion object {
    const val FONT_SIZE = 12f
    private const val ELLIPSIS = "…"

    /** A copy of [image] resized to [width] x [height], smoothed. */
    fun scaleImage(image: java.awt.image.BufferedImage, width: Int, height: Int): java.awt.image.BufferedImage {
      val scaled = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB)
      val g = scaled.createGraphics()
      try {
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(image, 0, 0, width, height, null)
      } finally {
        g.dispose()
      }
      return scaled
    }
  }
}
