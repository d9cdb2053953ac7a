/*
 * Draws a fixed-height track of diamond markers, one per Vulkan memory snapshot point, and turns
 * hovering and clicking on them into tooltips and selections. Rendering and mouse handling both
 * fetch the same point data from the track for the state's current request, and they do nothing
 * until that data has loaded. A mouse move picks the hit point closest to the cursor and stores
 * its tooltip in a field; the next render draws that tooltip as an overlay, and the tooltip is
 * cleared when the hover stops. Range selections add points under the memorySnapshot kind, which
 * rendering reads to outline the selected diamonds.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.processes

import androidx.compose.runtime.internal.StabilityInferred

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemorySnapshotTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SliceSelectionUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.utils.SliceDisplayUtils

import java.awt.Color
import java.awt.Cursor

import kotlin.math.abs

import org.jetbrains.annotations.VisibleForTesting

/**
 * Displays a track consisting of diamond slices that represent Vulkan memory allocation points.
 * These allow for the identification of instances in time where memory allocations change.
 *
 * @property track The backing [VulkanMemorySnapshotTrack] that provides the underlying slice data
 */
@StabilityInferred(parameters = 0)
class VulkanMemorySnapshotPanel(
    state: PerfettoTraceState,
    private val track: VulkanMemorySnapshotTrack
) : TrackPanel<VulkanMemorySnapshotPanel>(state), Selectable, ShowsTraceData {
  companion object {
    private const val TRACK_HEIGHT_PX: Double = 24.0
    private const val DIAMOND_HEIGHT_PX: Double = 18.0
    /**
     * With a 24 px track and an 18 px diamond, the center is at 12 px and the diamond's top is at
     * 12 - 9 = 3 px, so the diamond spans 3 to 21 px.
     */
    private const val CENTER_Y_PX: Double = TRACK_HEIGHT_PX / 2.0
    private const val DIAMOND_TOP_PX: Double = CENTER_Y_PX - DIAMOND_HEIGHT_PX / 2.0
    /**
     * Passed to fillDiamond together with the diamond height, and used as the tooltip's hover
     * radius, so what is drawn and the hover tolerance share one value.
     */
    private const val HOVER_MARGIN_PX: Double = 10.0

    private val COLOR: Color = Theme.Thread.getSliceColor("Vulkan Memory Snapshot")

    /**
     * Find the memory allocations point nearest the mouse that the mouse is actually hovering over
     * (within a slice hit margin), or null when the cursor is over empty track.
     */
    @VisibleForTesting
    internal fun nearestEntry(
        state: PerfettoTraceState,
        points: List<VulkanMemorySnapshotTrack.Point>,
        mouseXPx: Double
    ): VulkanMemorySnapshotTrack.Point? {
      // Converted once and reused for every point's hit test instead of being recomputed inside
      // the loop.
      val mouseTime = state.pxToTime(mouseXPx)
      var nearest: VulkanMemorySnapshotTrack.Point? = null
      var nearestDist = Double.POSITIVE_INFINITY
      for (point in points) {
        // Each point is given as a zero-length slice (start equals end), so whether it counts as
        // hit depends entirely on the tolerance inside isSliceHit.
        if (
            SliceDisplayUtils.isSliceHit(
                state = state,
                startNs = point.timestampNs,
                endNs = point.timestampNs,
                mouseXPx = mouseXPx,
                mouseTime = mouseTime
            )
        ) {
          val dist = abs(state.timeToPx(point.timestampNs) - mouseXPx)
          // The strict comparison keeps the earlier point on a tie: if two hit points lie 4 px
          // left and 4 px right of the cursor, the first one in the list wins.
          if (nearest == null || dist < nearestDist) {
            nearest = point
            nearestDist = dist
          }
        }
      }
      return nearest
    }

    /** Hover text for the diamond at [point], expressed as the time from the start of the trace. */
    @VisibleForTesting
    internal fun hoverText(
        state: PerfettoTraceState,
        point: VulkanMemorySnapshotTrack.Point
    ): String {
      val traceStartTimestamp = state.traceTime.startNs
      // For example, if the trace starts at 1,000,000 ns and the point is at 1,500,000 ns, the
      // text formats 500,000 ns.
      val timeFromStart = point.timestampNs - traceStartTimestamp
      return "${TimeSpan.timeToString(timeFromStart)}"
    }
  }

  override val title: String
    get() = "Vulkan Memory Snapshot"

  /**
   * Delegates to the backing track, so the panel holds no trace data of its own.
   */
  override val traceData: TrackTraceData get() = track.traceData

  override val tooltipText: String
    get() = "Points where Vulkan memory allocations change; select one to show its live allocations"

  override val trackHeight: Double
    get() = TRACK_HEIGHT_PX
  /**
   * Set by onTrackMouseMove, cleared by the hover's stop, and drawn by renderTrack as an overlay.
   */
  private var pointTooltip: Tooltip? = null

  /**
   * The copy shares the same state and track objects.
   */
  override fun copy(): VulkanMemorySnapshotPanel = VulkanMemorySnapshotPanel(state, track)

  override fun renderTrack(
    ctx: RenderContext,
    repainter: Panel.Repainter,
    width: Double,
    height: Double
  ) {
    val data = track.getData(state.toRequest(), repainter.onUiThread())
    // Drawn before the null check so that a load still in progress shows its indicator.
    Loading.drawLoading(ctx, data, state, height)

    if (data == null) return

    val visibleTime = state.visibleTime
    val selection = state.getSelection(Selection.Kind.memorySnapshot)

    // Outlines are collected during the loop and drawn only after every diamond, so no later
    // diamond covers a selection outline.
    val selectedHighlights = mutableListOf<Area>()
    for (point in data.points) {
      val time = point.timestampNs
      if (
          SliceDisplayUtils.isSliceInViewport(
              startNs = time,
              endNs = time,
              visibleTime = visibleTime,
              state = state
          )
      ) {
        // Draw a diamond for each visible point and remember outlines for the selected ones
        val x = state.timeToPx(time)
        ctx.fillDiamond(x, CENTER_Y_PX, HOVER_MARGIN_PX, DIAMOND_HEIGHT_PX, COLOR)
        if (selection.contains(point.id)) {
          selectedHighlights +=
              SliceDisplayUtils.calculateSelectionOutline(
                  startX = x,
                  endX = x,
                  topY = DIAMOND_TOP_PX,
                  useUpdatedAreaCalculation = true
              )
        }
      }
    }

    // Draw the outlines for the slices that are selected
    drawSelectedSliceOutlines(ctx, selectedHighlights, DIAMOND_HEIGHT_PX)

    // Added last so the tooltip sits above both the diamonds and the outlines.
    pointTooltip?.let { tt -> ctx.addOverlay(tt.area) { g -> tt.render(g) } }
  }

  override fun onTrackMouseMove(
    repainter: Panel.Repainter,
    x: Double,
    y: Double,
    mods: Int
  ): Panel.Hover {
    val data = track.getData(state.toRequest(), repainter.onUiThread())
    if (data == null) return Panel.Hover.NONE

    val point = nearestEntry(state, data.points, x)
    if (point == null) return Panel.Hover.NONE

    val pointId = point.id
    // The tooltip is anchored at the diamond's x position rather than the mouse's, so it stays put
    // while the cursor moves within the margin.
    val tileX = state.timeToPx(point.timestampNs)
    val curTooltip =
      this
        .createBoundsAwareTooltip(
          text = hoverText(state, point),
          mouseXPx = tileX,
          startYPx = DIAMOND_TOP_PX,
          hoverRadius = HOVER_MARGIN_PX
        )
        .also {
          pointTooltip = it
        }
    // Captures curTooltip, pointId and mods from this mouse move; a later click uses these values,
    // not fresh ones.
    return object : Panel.Hover {
      override val isOverlay: Boolean = true
      override val redraw: Area
        get() = curTooltip.area

      override fun stop() {
        pointTooltip = null
      }

      override fun getCursor() = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

      override fun click(): Boolean {
        return SliceSelectionUtils.onSliceClick(
            sliceId = pointId,
            selectionType = track.selectionType,
            track = track,
            state = state,
            mods = mods
        )
      }
    }
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    // Adds the track's slices within the range under memorySnapshot, the same kind renderTrack
    // checks when deciding which diamonds to outline.
    builder.add(Selection.Kind.memorySnapshot, track.getSlices(range, 0, 0))
  }
}
