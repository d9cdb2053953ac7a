/*
 * Draws a process summary's thread slices in thin lanes and maps hover and click back to a slice.
 * renderTrack and onTrackMouseMove both read the track's data through getData. Both map each slice
 * to a lane through laneIndex, so the drawn rows and the hit-tested rows agree. The hover stores a
 * tooltip that the next render overlays, and stop clears it. Data of any kind other than SLICE is
 * neither drawn nor hoverable.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.ProcessSummaryTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import java.awt.Cursor
import kotlin.math.max

/**
 * A process's summary: the slices of its threads, one thin lane per lane the track names (a CPU
 * or an activity lane), coloured per thread; hovering shows the thread, a click selects the slice.
 */
class ProcessSlicePanel(state: PerfettoTraceState, private val track: ProcessSummaryTrack) :
  TrackPanel<ProcessSlicePanel>(state), Selectable, ShowsTraceData {
  override val title: String
    get() = track.process.displayName
  override val traceData: TrackTraceData
    get() = track.traceData
  /**
   * Each lane gets four pixels, and the track is never shorter than 25 px: 8 lanes give 32 px,
   * while 3 lanes give the 25 px minimum.
   */
  override val trackHeight: Double
    get() = max(MIN_HEIGHT_PX, track.laneCount(state) * LANE_HEIGHT_PX)

  private var tooltip: Tooltip? = null

  /**
   * The actual height is split evenly among the lanes. max(…, 1) keeps a zero lane count from
   * dividing by zero.
   */
  private fun laneHeight(height: Double) = height / max(track.laneCount(state), 1)

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    Loading.drawLoading(ctx, data, state, height)
    if (data == null || data.kind != CpuActivityData.Kind.SLICE) return
    val lane = laneHeight(height)
    // For SLICE data, starts, ends, utids and sliceIds are read with !!, so they must be present
    // whenever kind is SLICE.
    val starts = data.starts!!
    for (i in starts.indices) {
      val x = state.timeToPx(starts[i])
      // Slices are at least one pixel wide so very short ones remain visible.
      val w = max(1.0, state.timeToPx(data.ends!![i]) - x)
      if (x + w < 0 || x > width) continue
      // Without lane ids, every slice goes in lane 0. A negative index from laneIndex means the
      // slice has no lane shown, and it is skipped.
      val laneIdx = data.laneIds?.let { track.laneIndex(state, it[i]) } ?: 0
      if (laneIdx < 0) continue
      // Each lane leaves a one-pixel gap below its slices, but no slice is drawn thinner than one
      // pixel. The colour is keyed by the slice's thread utid.
      ctx.fillRect(x, laneIdx * lane, w, max(lane - 1, 1.0), Theme.Cpu.getColorForCpu(data.utids!![i].toInt()))
    }
    tooltip?.let { t -> ctx.addOverlay(t.area) { t.render(it) } }
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE
    if (data.kind != CpuActivityData.Kind.SLICE) return Panel.Hover.NONE
    val lane = laneHeight(height)
    val starts = data.starts!!
    // Scanning from the end finds the last matching slice, which is the one drawn on top.
    for (i in starts.indices.reversed()) {
      val laneIdx = data.laneIds?.let { track.laneIndex(state, it[i]) } ?: 0
      if (y < laneIdx * lane || y >= (laneIdx + 1) * lane) continue
      // The hit range reaches at least one pixel past the start, matching the minimum drawn width.
      if (x < state.timeToPx(starts[i]) || x > max(state.timeToPx(data.ends!![i]), state.timeToPx(starts[i]) + 1)) continue
      // If the track gives no tooltip text for the hit slice, the search ends with no hover
      // instead of trying slices underneath it.
      val text = track.tooltipText(state, data, i) ?: return Panel.Hover.NONE
      val id = data.sliceIds!![i]
      tooltip = createBoundsAwareTooltip(text, x, y, HOVER_MARGIN_PX)
      return object : Panel.Hover {
        override val isOverlay = true
        override val cursor: Cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        override val redraw: Area
          get() = tooltip?.area ?: Area.EMPTY

        override fun click(): Boolean {
          // Tracks that update the selected threads clear them before the slice is selected.
          if (track.updatesSelectedThreads) state.clearSelectedThreads()
          state.setSelections(track.selectionType, track.getSlice(id))
          return true
        }

        override fun stop() {
          tooltip = null
        }
      }
    }
    return Panel.Hover.NONE
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    track.addSelection(builder, state, range)
  }

  override fun copy() = ProcessSlicePanel(state, track)

  companion object {
    private const val LANE_HEIGHT_PX = 4.0
    private const val MIN_HEIGHT_PX = 25.0
    private const val HOVER_MARGIN_PX = 10.0
  }
}
