/*
 * Draws the time axis strip above the tracks and handles clicks on its filter button. render fills
 * the background, draws the filter button with the current query when enabled, then walks
 * round-step ticks across the visible window, labelling each with its offset from trace start.
 * onMouseMove returns a hand-cursor hover only over the button, and clicking it opens the filter
 * controller's query editor. All times come from the shared trace state, so the ticks follow
 * whatever window it holds at draw time.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.TrackFilterController
import java.awt.Cursor
import java.awt.Point
import javax.swing.JComponent
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * The time axis above the tracks: ticks and times across the visible time right of the 280 px title column, the
 * strip at the bottom where flags are set, and (with [showFilterButton]) the button that filters the tracks.
 */
class TimelinePanel(
  private val state: PerfettoTraceState,
  private val filterController: TrackFilterController,
  private val showFilterButton: Boolean,
) : Panel.Base() {
  override val preferredHeight: Double = HEIGHT

  override fun render(ctx: RenderContext, repainter: Panel.Repainter) {
    ctx.fillRect(0.0, 0.0, width, HEIGHT, Theme.Color.BACKGROUND)
    if (showFilterButton) {
      ctx.fillRect(BUTTON_X, BUTTON_Y, BUTTON_W, BUTTON_H, Theme.Color.EXPANDED_TRACK_BACKGROUND)
      val label = if (filterController.query.isEmpty()) "Filter tracks" else "Filter: ${filterController.query}"
      ctx.drawTextTruncate(label, BUTTON_X + 6, BUTTON_Y, BUTTON_W - 12, BUTTON_H, Theme.Color.TEXT_MAIN, RenderContext.Truncate.RIGHT)
    }
    val contentWidth = width - CONTENT_X
    // Skips the ticks when no width is left right of the title column or the window is empty,
    // which also keeps tickStep from dividing by zero width.
    if (contentWidth <= 0 || state.visibleDurationNs <= 0) return
    val visible = state.visibleTime
    val step = tickStep(visible.durationNs, contentWidth)
    // Snaps to a multiple of step counted from trace start: trace start 1000, visible start 3700,
    // step 1000 gives 2700/1000*1000+1000 = 3000, before the window, so the x check below skips
    // it.
    var tick = (visible.startNs - state.traceTime.startNs) / step * step + state.traceTime.startNs
    while (tick <= visible.endNs) {
      val x = CONTENT_X + state.timeToPx(tick)
      if (x >= CONTENT_X) {
        ctx.drawLine(x, 0.0, x, TICK_HEIGHT, Theme.Color.PANEL_BORDER)
        ctx.drawText(TimeSpan.timeToString(tick - state.traceTime.startNs, step), x + 3, 2.0, Theme.Color.TEXT_ALT)
      }
      tick += step
    }
    ctx.drawLine(0.0, HEIGHT - 1, width, HEIGHT - 1, Theme.Color.PANEL_BORDER)
    ctx.drawLine(CONTENT_X - 1, 0.0, CONTENT_X - 1, HEIGHT, Theme.Color.PANEL_BORDER)
  }

  override fun onMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    // Only the button area yields a hover, and its empty redraw area means moving over it repaints
    // nothing.
    if (!showFilterButton || x !in BUTTON_X..(BUTTON_X + BUTTON_W) || y !in BUTTON_Y..(BUTTON_Y + BUTTON_H)) return Panel.Hover.NONE
    return object : Panel.Hover {
      override val redraw: Area = Area.EMPTY
      override val isOverlay: Boolean = false
      override val cursor: Cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

      override fun click(owner: JComponent, point: Point): Boolean {
        filterController.editQuery(owner)
        return true
      }
    }
  }

  private companion object {
    const val HEIGHT = 60.0
    const val CONTENT_X = 280.0
    const val TICK_HEIGHT = 20.0
    const val BUTTON_X = 10.0
    const val BUTTON_Y = 8.0
    const val BUTTON_W = 200.0
    const val BUTTON_H = 22.0

    /** A round tick step (1, 2 or 5 times a power of ten) giving ticks at least 100 px apart. */
    fun tickStep(durationNs: Long, widthPx: Double): Long {
      // raw is the nanoseconds covered by 100 px: 1,000,000 ns over 800 px gives 125,000,
      // magnitude 100,000, and the first candidate at least that is 200,000.
      val raw = durationNs * 100.0 / widthPx
      val magnitude = 10.0.pow(floor(log10(maxOf(raw, 1.0))))
      val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * magnitude }.first { it >= raw }
      // At least 1 ns, so the tick loop always advances.
      return maxOf(1L, step.toLong())
    }
  }
}
