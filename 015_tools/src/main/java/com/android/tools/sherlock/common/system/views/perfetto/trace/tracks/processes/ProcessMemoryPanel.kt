/*
 * Draws a process's memory samples as stacked bars and turns hover and click into tooltips and
 * counter selections. renderTrack and onTrackMouseMove each read the same track data through
 * getData. The hover stores its tooltip in a field that the next render draws as an overlay, and
 * the hover's stop clears it. Both methods treat each sample as lasting until the next one, so the
 * last sample is neither drawn nor hoverable.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.ProcessMemoryTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.utils.Units
import java.awt.Cursor
import kotlin.math.max

/**
 * A process's memory: file, anon, shared and swap stacked, in that order from the bottom, scaled
 * to the highest total; hovering shows the four values, a click selects the sample.
 */
class ProcessMemoryPanel(state: PerfettoTraceState, private val track: ProcessMemoryTrack) :
  TrackPanel<ProcessMemoryPanel>(state), Selectable, ShowsTraceData {
  override val title: String = "Process Memory"
  override val trackHeight: Double = TRACK_HEIGHT_PX
  override val traceData: TrackTraceData
    get() = track.traceData

  private var tooltip: Tooltip? = null

  /**
   * The order here sets the stacking order from the bottom up, and it must match NAMES, which the
   * tooltip pairs with these values by position.
   */
  private fun parts(d: ProcessMemoryTrack.ProcessMemoryDatum) = longArrayOf(d.file, d.anon, d.shared, d.swap)

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    Loading.drawLoading(ctx, data, state, height)
    if (data == null) return
    val entries = data.entries
    // The scale is the highest total over all entries, not only the visible ones, so bar heights
    // stay the same while scrolling. An empty list or a zero maximum returns early, which also
    // keeps the division below from dividing by zero.
    val maxTotal = entries.maxOfOrNull { parts(it.value).sum() }?.takeIf { it > 0 } ?: return
    // Each bar spans from its sample to the next one, so n entries give n−1 bars.
    for (i in 0 until entries.size - 1) {
      val x1 = state.timeToPx(entries[i].timestamp)
      val x2 = state.timeToPx(entries[i + 1].timestamp)
      if (x2 < 0 || x1 > width) continue
      // Stacking starts one pixel above the bottom. Each part's height is its share of maxTotal
      // times height − 1: with height 35, a part worth half of maxTotal is 17 px tall.
      var bottom = height - 1
      parts(entries[i].value).forEachIndexed { idx, v ->
        val h = v.toDouble() / maxTotal * (height - 1)
        // Each bar is at least one pixel wide so closely spaced samples stay visible. The colour
        // is picked by the part's position, so each kind of memory keeps its colour.
        ctx.fillRect(x1, bottom - h, max(x2 - x1, 1.0), h, Theme.Cpu.getColorForCpu(idx))
        bottom -= h
      }
    }
    tooltip?.let { t -> ctx.addOverlay(t.area) { t.render(it) } }
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE
    val time = state.pxToTime(x)
    // The hovered sample is the last one at or before the cursor's time, which matches the drawn
    // bar only when entries are in time order.
    val idx = data.entries.indexOfLast { it.timestamp <= time }
    // Before the first sample, and on the last sample, which has no bar, nothing is hovered.
    if (idx < 0 || idx >= data.entries.size - 1) return Panel.Hover.NONE
    val entry = data.entries[idx]
    val lines = NAMES.zip(parts(entry.value).toList()).joinToString("\n") { (name, v) -> "$name: ${Units.BYTE.format(v.toDouble())}" }
    tooltip = createBoundsAwareTooltip(lines, x, y, HOVER_MARGIN_PX)
    return object : Panel.Hover {
      override val isOverlay = true
      override val cursor: Cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      override val redraw: Area
        get() = tooltip?.area ?: Area.EMPTY

      override fun click(): Boolean {
        // A click selects the counter of the hovered sample, looked up by its counterId.
        state.setSelections(Selection.Kind.counter, track.getValue(entry.counterId))
        return true
      }

      override fun stop() {
        tooltip = null
      }
    }
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    builder.add(Selection.Kind.counter, track.getSelection(range))
  }

  override fun copy() = ProcessMemoryPanel(state, track)

  companion object {
    private const val TRACK_HEIGHT_PX = 35.0
    private const val HOVER_MARGIN_PX = 10.0
    private val NAMES = listOf("File", "Anon", "Shared", "Swap")
  }
}
