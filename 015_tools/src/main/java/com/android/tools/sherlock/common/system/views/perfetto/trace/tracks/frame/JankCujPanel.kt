/*
 * Draws Jank CUJ slices as stacked rows of fixed height, where each slice's depth picks its row
 * and its start and end times pick its horizontal span. Rendering fetches the track data for the
 * current request, fills each visible slice, writes its title when the slice is wide enough, and
 * outlines any slices that are selected. Hover and rendering share the sliceTooltip field:
 * onTrackMouseMove sets it when the pointer is over a slice, renderTrack draws it as an overlay,
 * and the hover's stop clears it. Clicking a hovered slice selects it under the jankCuj kind.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.frame

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.JankCujTrack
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

@StabilityInferred(parameters = 0)
class JankCujPanel(state: PerfettoTraceState, private val track: JankCujTrack) :
  TrackPanel<JankCujPanel>(state), FixedSliceHeightPanel<JankCujTrack>, Selectable {
  override val title: String = "Jank CUJs"
  override val subtitle: String? = null
  override val tooltipText: String = "Critical User Journeys and their status"
  override val sliceHeight = SLICE_HEIGHT_PX

  /**
   * Null unless the pointer is over a slice; it is written by hover and stop and read during
   * rendering.
   */
  private var sliceTooltip: Tooltip? = null

  /**
   * Depths run from 0 to maxDepth, so a maxDepth of 2 gives 3 rows of 30 px, a height of 90 px.
   */
  override val trackHeight: Double
    get() = (track.maxDepth + 1) * sliceHeight

  override val sliceTrack: JankCujTrack
    get() = track

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    // Loading is drawn before the empty check, so it is called even when data is null.
    Loading.drawLoading(ctx, data, state, height)
    if (data == null || data.ids.isEmpty()) {
      return
    }
    val visible = state.visibleTime
    val selected = state.getSelection(Selection.Kind.jankCuj)
    val selectedSliceOutlines = mutableListOf<SliceSelectionOutline>()
    for (i in data.starts.indices) {
      val tStart = data.starts[i]
      val tEnd = data.ends[i]
      // The bounds are exclusive, so a slice that ends exactly at the visible start is skipped.
      if (tEnd <= visible.startNs || tStart >= visible.endNs) {
        continue
      }
      val id = data.ids[i]
      val title = data.titles[i]
      val depth = data.depths[i]
      val y = depth * sliceHeight
      val eventStartPx = state.timeToPx(tStart)
      val eventEndPx = state.timeToPx(tEnd)
      // A one-pixel minimum keeps very short journeys visible; a span of 0.3 px is drawn 1 px
      // wide.
      val sliceWidth = max(1.0, eventEndPx - eventStartPx)
      val color = Theme.Thread.getSliceColor(title)

      ctx.fillSliceRect(eventStartPx, y, sliceWidth, sliceHeight, color)
      if (selected.contains(id)) {
        // Outlines are collected here and drawn after the loop, so later fills cannot cover them.
        selectedSliceOutlines.add(SliceSelectionOutline(eventStartPx, y, sliceWidth))
      }

      // A 30 px slice gets a 26 px by 26 px text box after 2 px of padding on each side.
      if (sliceWidth >= MIN_WIDTH_FOR_TEXT_PX) {
        ctx.drawTextRightTruncateCenter(
          title,
          eventStartPx + SLICE_PADDING_PX,
          y + SLICE_PADDING_PX, // Vertically pad as well.
          sliceWidth - 2 * SLICE_PADDING_PX, // Symmetric horizontal pad.
          sliceHeight - 2 * SLICE_PADDING_PX, // Symmetric vertical pad.
          Theme.Color.getTrackEventTextColor(color))
      }
    }
    // Outlines are drawn after all the fills so that they appear on top of every slice.
    drawSelectedSliceOutlines(ctx, selectedSliceOutlines, sliceHeight)
    if (sliceTooltip != null) {
      // The tooltip set by the last hover is drawn as an overlay over its own area.
      ctx.addOverlay(sliceTooltip!!.area) { overlayCtx -> sliceTooltip!!.render(overlayCtx) }
    }
  }

  override fun onTrackMouseMove(
    repainter: Panel.Repainter,
    x: Double,
    y: Double,
    mods: Int
  ): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE
    // This row index is compared with each slice's depth.
    val depth = depthFromY(y)
    // Scanning backwards means that when slices at one depth overlap, the slice with the highest
    // index wins.
    for (i in data.starts.indices.reversed()) {
      val startTs = state.timeToPx(data.starts[i])
      val endTs = state.timeToPx(data.ends[i])

      // The pixel range includes both ends, so the edge pixels of a slice count as hits.
      if ((data.depths[i] == depth) && (x in startTs..endTs)) {
        val title = data.titles[i]
        val id = data.ids[i]
        // A duration of -1 marks a journey that never finished.
        val durationString = if (data.originalDurs[i] == -1L) {
          "(Did not end)"
        } else {
          TimeSpan.timeToString(data.originalDurs[i])
        }
        val tooltipString = "\\b$title\nDuration: $durationString"

        // Storing the tooltip lets the next renderTrack draw it.
        sliceTooltip = createBoundsAwareTooltip(tooltipString, x, y, HOVER_MARGIN_PX)
        return object : Panel.Hover {
          override val isOverlay = true

          override val cursor: Cursor get() = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

          // Only the tooltip's area is repainted; the full panel is repainted if the tooltip has
          // already been cleared.
          override val redraw: Area get() = sliceTooltip?.area ?: Area.FULL

          override fun click() =
            SliceSelectionUtils.onSliceClick(id, Selection.Kind.jankCuj, track, state, mods)

          override fun stop() {
            // Clearing the tooltip stops renderTrack from drawing it on the next paint.
            sliceTooltip = null
          }
        }
      }
    }

    return Panel.Hover.NONE
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    // Adds the track's slices in the range under the jankCuj kind, passing 0 and Int.MAX_VALUE as
    // the other two bounds.
    builder.add(Selection.Kind.jankCuj, track.getSlices(range, 0, Int.MAX_VALUE))
  }

  /**
   * The copy shares the same state and track objects.
   */
  override fun copy() = JankCujPanel(super.state, track)

  companion object {
    private const val SLICE_HEIGHT_PX = 30.0
    private const val MIN_WIDTH_FOR_TEXT_PX = 20.0
    private const val SLICE_PADDING_PX = 2.0
    private const val HOVER_MARGIN_PX = 10.0
  }
}
