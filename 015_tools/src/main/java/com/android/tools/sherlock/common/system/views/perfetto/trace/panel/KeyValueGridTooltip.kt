/*
 * Draws a tooltip as a grid in which every key starts at one x and every value at another, using
 * the widest key and the widest value measured once when the tooltip is built. The area is fixed
 * at construction, and render fills it and then steps down one row height plus rowGap per row.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.views.constants.Theme
import java.awt.Color

/**
 * A tooltip of key/value rows in two aligned columns, each row optionally led by a [legendSize]
 * square in its colour.
 */
class KeyValueGridTooltip(
  private val rows: List<RowInput>,
  private val legendSize: Double,
  private val rowGap: Double,
  x: Double,
  y: Double,
) : Tooltip {
  /** One row: [key], [value], and the legend colour, if any. */
  data class RowInput(val key: String, val value: String, val color: Color?)

  private val keyWidth = rows.maxOfOrNull { TextMeasurer.measure(it.key).width } ?: 0.0
  private val valueWidth = rows.maxOfOrNull { TextMeasurer.measure(it.value).width } ?: 0.0
  /**
   * Each row is as tall as the larger of the legend square and one line of text.
   */
  private val rowHeight = maxOf(legendSize, TextMeasurer.measure("Ag").height)

  /**
   * For example, 2 rows with rowHeight 14 and rowGap 4 give 12 + 28 + 4 = 44 in height; no rows
   * give just the padding, 12.
   */
  override val area: Area =
    Area(
      x,
      y,
      2 * PADDING + legendSize + GAP + keyWidth + GAP + valueWidth,
      2 * PADDING + rows.size * rowHeight + maxOf(rows.size - 1, 0) * rowGap,
    )

  override fun render(ctx: RenderContext) {
    ctx.fillRect(area.x, area.y, area.width, area.height, Theme.Color.TOOLTIP_BACKGROUND)
    var y = area.y + PADDING
    for (row in rows) {
      val x = area.x + PADDING
      // The square is centred in the row. The key column is offset by legendSize even for rows
      // without a colour, so all keys line up.
      row.color?.let { ctx.fillRect(x, y + (rowHeight - legendSize) / 2, legendSize, legendSize, it) }
      ctx.drawText(row.key, x + legendSize + GAP, y, Theme.Color.TEXT_MAIN)
      ctx.drawText(row.value, x + legendSize + GAP + keyWidth + GAP, y, Theme.Color.TEXT_MAIN)
      y += rowHeight + rowGap
    }
  }

  private companion object {
    const val PADDING = 6.0
    const val GAP = 8.0
  }
}
