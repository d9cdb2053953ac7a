/*
 * Draws several counters of one trace track as a stacked step-area chart, and adds hover markers,
 * a tooltip and click selection. renderTrack fetches the counter data for the current view and
 * fills one closed path per counter. It then draws darker bars for selected samples, circles for
 * the hovered sample, and the tooltip. onTrackMouseMove stores the hovered values, the cursor x
 * and the tooltip in fields that the next renderTrack reads, and the returned Hover clears them in
 * stop. The companion helpers locate samples by time and build the tooltip rows.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.StackedCounterTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.KeyValueGridTooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.utils.Units
import java.awt.Color
import java.awt.Cursor
import java.awt.Toolkit
import java.awt.geom.Path2D
import kotlin.math.max
import org.jetbrains.annotations.VisibleForTesting

/**
 * Track UI panel for [StackedCounterTrack].
 */
class StackedCounterPanel(
  state: PerfettoTraceState,
  private val track: StackedCounterTrack
) : TrackPanel<StackedCounterPanel>(state), Selectable, ShowsTraceData {

  override val traceData: TrackTraceData
    get() = track.traceData
  override val title: String
    get() = track.trackTitle
  override val trackHeight: Double
    get() = PANEL_HEIGHT_PX

  /**
   * The new panel shares this panel's state and track; the hover fields start fresh.
   */
  override fun copy(): StackedCounterPanel =
    StackedCounterPanel(state, track)

  /**
   * Set by onTrackMouseMove and read by renderTrack; null means nothing is hovered.
   */
  private var sliceTooltip: Tooltip? = null
  private var hoveredValues: LongArray? = null
  private var mouseXpos = 0.0

  /**
   * Wraps the counter index around the palette; with four colors, counter 5 gets color 1.
   */
  private fun getColorForIndex(index: Int): Color =
    Theme.StackedCounter.counterColors.let { it[index % it.size] }

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    // The data is null while it is still loading, and then only the loading indicator is drawn.
    val data = track.getData(state.toRequest(), onUiThread(repainter)) as CounterTrack.Data<StackedCounterTrack.Datum>?
    Loading.drawLoading(ctx, data, state, height)
    if (data == null || data.entries.isEmpty()) return

    // The tallest stack clamps negative values to zero, so a sample [3, -2, 5] stands 8 high.
    var maxTotal = data.entries.maxOf { d -> d.value.values.sumOf { maxOf(0L, it) } }.toDouble()
    // Data that is all zero or negative draws nothing, which also keeps yFor from dividing by
    // zero.
    if (maxTotal <= 0.0) return

    // Maps a stacked sum to y, with zero on the baseline; with height 80 and maxTotal 8, a sum of
    // 4 gives y 40.
    fun yFor(sum: Double): Double = height - (height * sum / maxTotal)

    val firstPointX = state.timeToPx(data.entries.first().timestamp)
    val selected = state.getSelection(Selection.Kind.stackedCounter)
    val selectedValueIndices = mutableListOf<Int>()

    for (j in track.counters.indices) {
      ctx.withPath { path: Path2D ->
        path.moveTo(firstPointX, height)
        var lastX = 0.0
        var lastSum = 0.0
        for (i in data.entries.indices) {
          val entry = data.entries[i]
          val nextX = state.timeToPx(entry.timestamp)
          var sum = 0.0
          // Layer j stacks counters j..last, so layer 0 is the full total. Each later, lower layer
          // paints over the one before, which leaves counter j's band between layers j and j+1.
          for (k in j until track.counters.size) {
            val v = entry.value.values[k]
            if (v > 0) sum += v
          }
          // Steps across at the previous height before rising or falling, so each value holds
          // until the next sample.
          if (i > 0) path.lineTo(nextX, yFor(lastSum))
          path.lineTo(nextX, yFor(sum))
          lastX = nextX
          lastSum = sum
          // Selected indices are gathered only on the first layer, so each index is added once.
          if (j == 0 && selected.contains(entry.counterId)) {
            selectedValueIndices.add(i)
          }
        }
        // Drops to the baseline at the last sample's x, so the last sample gets no width.
        path.lineTo(lastX, height)
        path.closePath()
        ctx.color = getColorForIndex(j)
        ctx.fillPath(path)
      }
    }

    for (index in selectedValueIndices) {
      // The last sample has no next timestamp, so it gets no span and is not highlighted.
      val span = sampleSpan(data.entries, index) ?: continue
      val entry = data.entries[index]
      val startX = state.timeToPx(span.startNs)
      val w = state.timeToPx(span.endNs) - startX
      // Starts at the stack top and subtracts each counter's positive value, putting one bar at
      // the top of every band. A final bar then marks the baseline.
      var sum = entry.value.values.sumOf { maxOf(0L, it) }.toDouble()
      var j = 0
      while (j < track.counters.size) {
        val yTop = yFor(sum)
        if (entry.value.values[j] > 0) sum -= entry.value.values[j].toDouble()
        ctx.fillRect(startX, yTop - 1, w, 3.0, getColorForIndex(j).darker())
        j++
      }
      ctx.fillRect(startX, height - 1, w, 3.0, getColorForIndex(track.counters.lastIndex).darker())
    }

    hoveredValues?.let { values ->
      val cursorRadius = 2.5
      // Uses the same subtraction as the selection bars to place a circle at each band boundary;
      // max keeps the circles off negative sums.
      var sum = values.sumOf { maxOf(0L, it) }.toDouble()
      ctx.drawCircle(mouseXpos, yFor(sum), cursorRadius, Theme.Color.CURSOR_INDICATION_CIRCLE)
      for (j in track.counters.indices) {
        val v = values[j]
        if (v > 0) sum -= v.toDouble()
        ctx.drawCircle(mouseXpos, yFor(max(0.0, sum)), cursorRadius, Theme.Color.CURSOR_INDICATION_CIRCLE)
      }
    }

    sliceTooltip?.let { tooltip ->
      ctx.addOverlay(tooltip.area) { c -> tooltip.render(c) }
    }
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) as CounterTrack.Data<StackedCounterTrack.Datum>?
      ?: return Panel.Hover.NONE
    // There is no hover when x lies before the first or after the last sample.
    val idx = findSampleIndexAt(data.entries, state.pxToTime(x)) ?: return Panel.Hover.NONE

    val values = data.entries[idx].value.values
    hoveredValues = values
    mouseXpos = x

    val rawRows = buildTooltipRows(track.counters, values) { index -> getColorForIndex(index) }
    val tooltip = createKeyValueGridTooltip(
      mouseXpos,
      rawRows,
      LEGEND_SIZE_PX,
      ROW_GAP_PX,
      5.0,
      HOVER_MARGIN_PX
    )
    sliceTooltip = tooltip

    // The object captures data and idx from this move, so a click acts on the sample that was
    // hovered.
    return object : Panel.Hover {
      override val isOverlay: Boolean = true
      override fun stop() {
        hoveredValues = null
        sliceTooltip = null
      }

      override val redraw: Area
        get() = calculateRedrawAreaWithCursor(mouseXpos, 5.0, tooltip.area, height)

      override val cursor: Cursor
        get() = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

      override fun click(): Boolean {
        val sel = track.getValue(data.entries[idx].counterId)
        // With the menu shortcut modifier held (Ctrl, or Command on macOS), the sample is added to
        // the selection; otherwise it replaces the selection.
        if ((mods and Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx) != 0) {
          state.addSelection(Selection.Kind.stackedCounter, sel)
        } else {
          state.setSelections(Selection.Kind.stackedCounter, sel)
        }
        return true
      }
    }
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    builder.add(Selection.Kind.stackedCounter, track.getSelection(range))
  }

  companion object {
    private const val PANEL_HEIGHT_PX = 80.0
    private const val ROW_GAP_PX = 4.0
    private const val HOVER_MARGIN_PX = 10.0
    private const val LEGEND_SIZE_PX = 8.0

    @VisibleForTesting
    internal fun findSampleIndexAt(
      entries: List<CounterTrack.Data.Datum<*>>,
      timeNs: Long
    ): Int? {
      // Returns null for an empty list or a time outside the first-to-last timestamps; both ends
      // are included.
      if (entries.isEmpty() || timeNs > entries.last().timestamp || entries.first().timestamp > timeNs) {
        return null
      }
      var idx = 0
      // Returns the last sample whose timestamp is at most timeNs; for timestamps 10, 20 and 30,
      // time 25 gives 1 and time 30 gives 2.
      while (idx < entries.lastIndex && entries[idx + 1].timestamp <= timeNs) idx++
      return idx
    }

    @VisibleForTesting
    internal fun sampleSpan(entries: List<CounterTrack.Data.Datum<*>>, index: Int): TimeSpan? {
      // Only indices before the last have a span, which runs from this sample to the next one.
      if (index !in 0 until entries.lastIndex) return null
      return TimeSpan(entries[index].timestamp, entries[index + 1].timestamp)
    }

    @VisibleForTesting
    internal fun buildTooltipRows(
      counters: List<CounterInfo>,
      values: LongArray,
      getColorForIndex: (Int) -> Color
    ): List<KeyValueGridTooltip.RowInput> {
      val rows = mutableListOf<KeyValueGridTooltip.RowInput>()
      // The total counts only positive values and is formatted in the first counter's unit, or
      // Units.NONE when there are no counters.
      val total = values.sumOf { maxOf(0L, it) }
      rows.add(
        KeyValueGridTooltip.RowInput(
          "Total:",
          (counters.firstOrNull()?.unit ?: Units.NONE).format(total.toDouble()),
          null
        )
      )
      // Counters whose value is zero or negative get no row; each other row carries its palette
      // color as a legend.
      counters.forEachIndexed { j, c ->
        if (values[j] > 0L) {
          rows.add(KeyValueGridTooltip.RowInput("${c.name}:", c.unit.format(values[j].toDouble()), getColorForIndex(j)))
        }
      }
      return rows
    }
  }
}
