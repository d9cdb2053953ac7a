/*
 * Draws an async track's slices as stacked rows, one per depth, and turns hover, click and range
 * selection into async selections. renderTrack and onTrackMouseMove both request the track's data
 * for the current state; when getData returns null, only the loading marker is drawn and the hover
 * does nothing. Rendering may grow the row count when deeper slices show up, and then asks the
 * state for a new layout. A hover stores a tooltip in a field, the next render draws it as an
 * overlay, and the hover's stop clears it.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.async

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.async.AsyncInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.async.AsyncSliceTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SliceSelectionOutline
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SliceSelectionUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.FixedSliceHeightPanel
import java.awt.Cursor
import kotlin.math.max

/** The async slices of [async], one row per depth (its layers stacked), named after the track. */
class AsyncSlicePanel(state: PerfettoTraceState, private val async: AsyncInfo, private val track: AsyncSliceTrack) :
  TrackPanel<AsyncSlicePanel>(state), FixedSliceHeightPanel<AsyncSliceTrack>, Selectable {
  override val title: String
    get() = async.name

  override val sliceHeight = SLICE_HEIGHT_PX

  override val sliceTrack: AsyncSliceTrack
    get() = track

  private var sliceTooltip: Tooltip? = null

  /** Rows seen so far; grows as deeper slices come into view. */
  private var rows = max(async.layers.maxOfOrNull { it.depthOffset + 1 } ?: 1, 1)

  override val trackHeight: Double
    get() = rows * sliceHeight

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    Loading.drawLoading(ctx, data, state, height)
    if (data == null) return
    // Rows needed by this data: the largest depth plus one, or 0 with no slices. For example,
    // depths 0, 2, 1 need 3 rows.
    val deepest = (data.depths.maxOrNull() ?: -1) + 1
    // Rows only ever grow. Growing changes trackHeight, so the state is told to redo the layout.
    // Shallower data later on keeps the taller height.
    if (deepest > rows) {
      rows = deepest
      state.notifyLayoutChanged(null)
    }
    val visible = state.visibleTime
    val selected = state.getSelection(Selection.Kind.async)
    val outlines = mutableListOf<SliceSelectionOutline>()
    for (i in data.starts.indices) {
      // Skips slices wholly outside the visible time. A slice ending exactly at the visible start,
      // or starting exactly at the visible end, is skipped too.
      if (data.ends[i] <= visible.startNs || data.starts[i] >= visible.endNs) continue
      val y = data.depths[i] * sliceHeight
      val x = state.timeToPx(data.starts[i])
      // At least one pixel wide, so very short slices still show.
      val w = max(1.0, state.timeToPx(data.ends[i]) - x)
      val color = Theme.Thread.getSliceColor(data.titles[i])
      ctx.fillSliceRect(x, y, w, sliceHeight - 1, color)
      // Selection is matched by slice id. Outlines are collected here and drawn after all fills,
      // so later fills cannot paint over them.
      if (selected.contains(data.ids[i])) outlines.add(SliceSelectionOutline(x, y, w))
      // Titles are drawn only in slices at least 20 px wide, inset 2 px on each side.
      if (w >= MIN_WIDTH_FOR_TEXT_PX) {
        ctx.drawTextRightTruncateCenter(data.titles[i], x + 2, y, w - 4, sliceHeight - 1, Theme.Color.getTrackEventTextColor(color))
      }
    }
    drawSelectedSliceOutlines(ctx, outlines, sliceHeight - 1)
    sliceTooltip?.let { tooltip -> ctx.addOverlay(tooltip.area) { tooltip.render(it) } }
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE
    val depth = depthFromY(y)
    // Scans from the last slice back. Where slices at the same depth meet in pixels, with both
    // ends inclusive, the later one in the data wins.
    for (i in data.starts.indices.reversed()) {
      if (data.depths[i] != depth || x !in state.timeToPx(data.starts[i])..state.timeToPx(data.ends[i])) continue
      val id = data.ids[i]
      // A negative original duration marks a slice without an end.
      val duration = if (data.originalDurs[i] < 0) "(Did not end)" else TimeSpan.timeToString(data.originalDurs[i])
      // The tooltip is kept in a field so that renderTrack draws it as an overlay until stop
      // clears it.
      sliceTooltip = createBoundsAwareTooltip("\\b${data.titles[i]}\nDuration: $duration", x, y, HOVER_MARGIN_PX)
      return object : Panel.Hover {
        override val isOverlay = true
        override val cursor: Cursor
          get() = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        override val redraw: Area
          get() = sliceTooltip?.area ?: Area.EMPTY

        // The click hands the slice id, the async kind and the modifier keys to the shared
        // slice-click handling.
        override fun click() = SliceSelectionUtils.onSliceClick(id, Selection.Kind.async, track, state, mods)

        override fun stop() {
          sliceTooltip = null
        }
      }
    }
    return Panel.Hover.NONE
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    // Adds the track's slices within range under the async selection kind.
    builder.add(Selection.Kind.async, track.getSlices(range, 0, Int.MAX_VALUE))
  }

  /**
   * The new panel shares async and track but starts with its own row count from the layers and no
   * tooltip.
   */
  override fun copy() = AsyncSlicePanel(state, async, track)

  companion object {
    private const val SLICE_HEIGHT_PX = 20.0
    private const val MIN_WIDTH_FOR_TEXT_PX = 20.0
    private const val HOVER_MARGIN_PX = 10.0
  }
}
