/*
 * Draws battery capacity as a filled step graph and offers a hover tooltip plus a click that
 * selects the counter sample under the pointer. renderTrack and onTrackMouseMove both ask the
 * track for data for the current state. The hover stores its tooltip in a field that render draws
 * as an overlay and stop clears. Range selection is delegated to the track's getSelection, and the
 * companion formatters turn raw capacity, charge and current into the tooltip's text.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.battery

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.battery.BatterySummaryTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import java.awt.Cursor
import java.util.Locale
import kotlin.math.max

/**
 * The battery summary: the capacity as a filled step graph over 0..100 %, with a tooltip of the
 * capacity, charge and current under the cursor; a click selects that sample.
 */
class BatterySummaryPanel(state: PerfettoTraceState, private val track: BatterySummaryTrack) :
  TrackPanel<BatterySummaryPanel>(state), Selectable, ShowsTraceData {
  override val title: String = "Battery"
  override val trackHeight: Double = TRACK_HEIGHT_PX
  override val traceData: TrackTraceData
    get() = track.traceData

  private var tooltip: Tooltip? = null

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    Loading.drawLoading(ctx, data, state, height)
    if (data == null) return
    val entries = data.entries
    // Each sample fills up to the next sample's time, so n samples make n-1 steps and the last
    // sample draws nothing of its own. Fewer than two samples draw nothing.
    for (i in 0 until entries.size - 1) {
      val x1 = state.timeToPx(entries[i].timestamp)
      val x2 = state.timeToPx(entries[i + 1].timestamp)
      // Skips steps that lie wholly off the left or right edge.
      if (x2 < 0 || x1 > width) continue
      // Capacity is a percentage scaled to the track. 87 on a 35 px track gives 0.87 × 34 ≈ 29.6
      // px, rising from y 34.
      val h = (entries[i].value.capacity / 100.0).coerceIn(0.0, 1.0) * (height - 1)
      ctx.fillRect(x1, height - 1 - h, max(x2 - x1, 1.0), h, Theme.Cpu.getColorForCpu(BATTERY_COLOR_INDEX))
    }
    tooltip?.let { t -> ctx.addOverlay(t.area) { t.render(it) } }
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE
    val time = state.pxToTime(x)
    // The sample in force at the pointer is the last one at or before the pointer's time.
    val idx = data.entries.indexOfLast { it.timestamp <= time }
    // Pointers before the first sample, or on or after the last one, get no hover, matching the
    // steps drawn above.
    if (idx < 0 || idx >= data.entries.size - 1) return Panel.Hover.NONE
    val entry = data.entries[idx]
    val datum = entry.value
    // Stored so that the next render draws it as an overlay. It is placed left of the pointer if
    // it would pass the track's right edge.
    tooltip = createBoundsAwareTooltip(
      "Capacity: ${formatCapacity(datum.capacity)}\nCharge: ${formatCharge(datum.charge)}\nCurrent: ${formatCurrent(datum.current)}",
      x, y, HOVER_MARGIN_PX,
    )
    return object : Panel.Hover {
      override val isOverlay = true
      override val cursor: Cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      override val redraw: Area
        get() = tooltip?.area ?: Area.EMPTY

      override fun click(): Boolean {
        // Selects the counter value that the track returns for this sample's counter id.
        state.setSelections(Selection.Kind.counter, track.getValue(entry.counterId))
        return true
      }

      override fun stop() {
        tooltip = null
      }
    }
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    // Counter selection for a time range comes from the track itself.
    builder.add(Selection.Kind.counter, track.getSelection(range))
  }

  /**
   * The new panel shares the same track and starts without a tooltip.
   */
  override fun copy() = BatterySummaryPanel(state, track)

  companion object {
    private const val TRACK_HEIGHT_PX = 35.0
    private const val HOVER_MARGIN_PX = 10.0
    private const val BATTERY_COLOR_INDEX = 3

    /** Capacity in percent, e.g. 87.0 gives "87%". */
    fun formatCapacity(capacity: Double): String = String.format(Locale.ROOT, "%.0f%%", capacity)

    /** Charge in µAh shown in mAh, e.g. 2 500 000 gives "2500.0 mAh". */
    fun formatCharge(charge: Double): String = String.format(Locale.ROOT, "%.1f mAh", charge / 1000.0)

    /** Current in µA shown in mA, without its sign (the label tells the direction). */
    fun formatCurrent(current: Double): String = String.format(Locale.ROOT, "%.1f mA", kotlin.math.abs(current) / 1000.0)
  }
}
