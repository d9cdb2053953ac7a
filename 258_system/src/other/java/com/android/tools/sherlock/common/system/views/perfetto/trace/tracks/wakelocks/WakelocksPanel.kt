/*
 * Draws wakelock slices from a WakelocksTrack as fixed-height rows stacked by depth, with hover
 * tooltips, click selection and range selection. renderTrack and onTrackMouseMove both fetch data
 * through track.getData, passing a callback built from the repainter. Either method can get null
 * while data is loading. sliceTooltip is state shared across calls: onTrackMouseMove sets it, the
 * returned Hover's stop clears it, and renderTrack draws it as an overlay. computeSelection adds
 * the wakelock slices in a time range to a combined selection.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.wakelocks

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.wakelocks.WakelocksTrack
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

/**
 * A panel displaying long-running Wakelocks (> 60 seconds).
 */
@Suppress("UnstableApiUsage")
class WakelocksPanel(
  state: PerfettoTraceState,
  private val track: WakelocksTrack,
) : TrackPanel<WakelocksPanel>(state), FixedSliceHeightPanel<WakelocksTrack>, Selectable {
  override val title: String = "Long wakelocks"
  override val subtitle: String? = null
  override val tooltipText: String = "Long-running Wakelocks (>60s)"
  override val trackHeight: Double
    get() = (track.maxDepth + 1) * sliceHeight
  override val sliceTrack: WakelocksTrack
    get() = track
  override val sliceHeight: Double
    get() = SLICE_HEIGHT_PX

  /**
   * Set on hover and cleared by Hover.stop; renderTrack draws whatever is present at paint time.
   */
  private var sliceTooltip: Tooltip? = null

  companion object {
    private const val SLICE_HEIGHT_PX: Double = 30.0
    private const val MIN_WIDTH_FOR_TEXT_PX: Double = 20.0
    private const val SLICE_PADDING_PX: Double = 2.0
    private const val HOVER_MARGIN_PX: Double = 10.0
  }

  override fun renderTrack(
    ctx: RenderContext,
    repainter: Panel.Repainter,
    width: Double,
    height: Double,
  ) {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    // The loading indicator is drawn before the null check, so it appears while data is still
    // null.
    Loading.drawLoading(ctx, data, state, height)

    data ?: return
    if (data.ids.isEmpty()) return

    val visible = state.visibleTime
    val selected = state.getSelection(Selection.Kind.wakelock)
    val selectedSliceOutlines = mutableListOf<SliceSelectionOutline>()

    for (i in data.starts.indices) {
      val tStart = data.starts[i]
      val tEnd = data.ends[i]
      // Slices entirely outside the visible window are skipped. One that only touches an edge,
      // such as ending exactly at startNs, also counts as outside.
      if (tEnd <= visible.startNs || tStart >= visible.endNs) continue

      val id = data.ids[i]
      val title = data.titles[i]
      val depth = data.depths[i]
      // Row position comes straight from depth, so depth 2 puts the slice at y = 60.
      val y = depth * SLICE_HEIGHT_PX

      val eventStartPx = state.timeToPx(tStart)
      // The width is clamped to at least 1 px so very short wakelocks stay visible when zoomed
      // out.
      val eventWidthPx = max(1.0, state.timeToPx(tEnd) - eventStartPx)
      val color = Theme.Thread.getSliceColor(title)
      ctx.fillSliceRect(eventStartPx, y, eventWidthPx, SLICE_HEIGHT_PX, color)
      if (selected.contains(id)) {
        selectedSliceOutlines.add(SliceSelectionOutline(eventStartPx, y, eventWidthPx))
      }

      // A label is drawn only on slices at least 20 px wide. It is inset 2 px on each side, so a
      // 50 px slice gets a 46 by 26 px label box.
      if (eventWidthPx >= MIN_WIDTH_FOR_TEXT_PX) {
        val labelWidth = eventWidthPx - (2 * SLICE_PADDING_PX)
        ctx.drawTextRightTruncateCenter(
          title,
          eventStartPx + SLICE_PADDING_PX,
          y + SLICE_PADDING_PX,
          labelWidth,
          SLICE_HEIGHT_PX - (2 * SLICE_PADDING_PX),
          Theme.Color.getTrackEventTextColor(color),
        )
      }
    }

    // Outlines are drawn after all fills so later slices cannot paint over them.
    drawSelectedSliceOutlines(ctx, selectedSliceOutlines, SLICE_HEIGHT_PX)

    if (sliceTooltip != null) {
      ctx.addOverlay(sliceTooltip!!.area) { overlayCtx -> sliceTooltip!!.render(overlayCtx) }
    }
  }

  override fun onTrackMouseMove(
    repainter: Panel.Repainter,
    x: Double,
    y: Double,
    mods: Int,
  ): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE

    val depth = depthFromY(y)
    // Indices are scanned in reverse, so when slices at the same depth overlap under the cursor,
    // the last one drawn (the one on top) wins.
    for (i in data.starts.indices.reversed()) {
      val startTs = state.timeToPx(data.starts[i])
      val endTs = state.timeToPx(data.ends[i])

      // The hit test uses the unclamped pixel span, not the 1 px minimum used for drawing, with
      // both ends inclusive.
      if (data.depths[i] == depth && x in startTs..endTs) {
        val title = data.titles[i]
        val originalDuration = data.originalDurs[i]
        val id = data.ids[i]

        // An original duration of -1 marks a wakelock with no end in the trace. Such a wakelock
        // shows "(Did not end)" instead of a formatted time.
        val didNotEnd = originalDuration == -1L
        val durationFormatted =
          if (didNotEnd) "(Did not end)"
          else TimeSpan.timeToString(data.originalDurs[i])
        val tooltipText = "\\b$title\nDuration: $durationFormatted"
        sliceTooltip = createBoundsAwareTooltip(tooltipText, x, y, margin = HOVER_MARGIN_PX)
        return object : Panel.Hover {
          override fun stop() {
            sliceTooltip = null
          }

          override val redraw: Area
            get() = sliceTooltip?.area ?: Area.FULL

          override val isOverlay: Boolean = true

          // A click selects the hovered slice's id, captured when the hover was created, and
          // passes along the modifiers from the mouse move.
          override fun click() =
            SliceSelectionUtils.onSliceClick(id, Selection.Kind.wakelock, track, state, mods)

          override val cursor: Cursor
            get() = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
      }
    }

    return Panel.Hover.NONE
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    // All of the track's slices within the given time span are added under the wakelock selection
    // kind.
    builder.add(Selection.Kind.wakelock, track.getSlices(range, 0, Integer.MAX_VALUE))
  }

  /**
   * The copy shares the same state and track objects but starts with no tooltip.
   */
  override fun copy(): WakelocksPanel = WakelocksPanel(state, track)
}
