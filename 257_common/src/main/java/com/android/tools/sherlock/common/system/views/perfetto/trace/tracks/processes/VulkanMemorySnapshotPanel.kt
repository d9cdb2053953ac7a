/*
 * Draws a Vulkan memory snapshot track as a row of diamond markers and lets the user hover and
 * select them. renderTrack and onTrackMouseMove each fetch the same track data from the current
 * state's request. Points inside the viewport are drawn, and points whose ids are in the
 * memorySnapshot selection are outlined. A mouse move picks the nearest hit marker and stores a
 * tooltip in pointTooltip, which the next render draws as an overlay until the hover stops. A
 * click on the hovered marker, or a range selection, feeds the memorySnapshot selection kind.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemorySnapshotTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SliceSelectionOutline
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SliceSelectionUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.utils.SliceDisplayUtils
import java.awt.Cursor
import kotlin.math.abs
import org.jetbrains.annotations.VisibleForTesting

/**
 * Panel for a Vulkan memory snapshot track: a row of markers, one per point where Vulkan
 * allocations changed. Selecting a marker selects it as a memory snapshot.
 */
internal class VulkanMemorySnapshotPanel(
  state: PerfettoTraceState,
  internal val track: VulkanMemorySnapshotTrack,
) : TrackPanel<VulkanMemorySnapshotPanel>(state), Selectable, ShowsTraceData {

  companion object {
    private const val TRACK_HEIGHT_PX = 24.0
    private const val DIAMOND_HEIGHT_PX = 18.0
    private const val CENTER_Y_PX = TRACK_HEIGHT_PX / 2.0
    /**
     * The track is 24 px tall, so the centre is 12 px and the diamond top is 12 - 9 = 3 px.
     */
    private const val DIAMOND_TOP_PX = CENTER_Y_PX - (DIAMOND_HEIGHT_PX / 2.0)
    /**
     * Passed both to fillDiamond and to createBoundsAwareTooltip, so changing it alters the marker
     * drawing and the tooltip placement together.
     */
    private const val HOVER_MARGIN_PX = 10.0

    /**
     * Computed once from a fixed key, so every marker on every instance shares one colour.
     */
    private val COLOR = Theme.Thread.getSliceColor("Vulkan Memory Snapshot")

    /** Finds the hit point whose marker is closest to [x]. */
    @VisibleForTesting
    internal fun nearestEntry(
      state: PerfettoTraceState,
      points: List<VulkanMemorySnapshotTrack.Point>,
      x: Double,
    ): VulkanMemorySnapshotTrack.Point? {
      // The cursor time and x are both handed to isSliceHit, with start and end equal because a
      // point has no duration. Among the hits, the smallest pixel distance wins, and minByOrNull
      // keeps the first of equal distances. The result is null when nothing is hit.
      val mouse = state.pxToTime(x)
      return points
        .filter { point ->
          SliceDisplayUtils.isSliceHit(state, point.timestampNs, point.timestampNs, x, mouse)
        }
        .minByOrNull { point -> abs(state.timeToPx(point.timestampNs) - x) }
    }

    /** Tooltip text for a marker: the time-from-start timestamp. */
    @VisibleForTesting
    internal fun hoverText(
      state: PerfettoTraceState,
      point: VulkanMemorySnapshotTrack.Point,
    ): String = TimeSpan.timeToString(point.timestampNs - state.traceTime.startNs)
  }

  override val traceData: TrackTraceData
    get() = track.traceData

  override val title: String
    get() = "Vulkan Memory Snapshot"

  override val tooltipText: String
    get() =
      "Points where Vulkan memory allocations change; select one to show its live allocations"

  override val trackHeight: Double
    get() = TRACK_HEIGHT_PX

  override fun copy(): VulkanMemorySnapshotPanel = VulkanMemorySnapshotPanel(state, track)

  /**
   * Shared between onTrackMouseMove, which sets it, the hover's stop, which clears it, and
   * renderTrack, which draws it.
   */
  internal var pointTooltip: Tooltip? = null

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = track.getData(state.toRequest(), onUiThread(repainter))
    // drawLoading runs before the null check, so it sees the raw result. A null result means
    // nothing else is drawn this pass.
    Loading.drawLoading(ctx, data, state, height)
    if (data == null) return

    val visible = state.visibleTime
    val selected = state.getSelection(Selection.Kind.memorySnapshot)
    val selectedOutlines = mutableListOf<SliceSelectionOutline>()
    for (point in data.points) {
      val ts = point.timestampNs
      // Off-screen points are skipped, which also keeps them out of the selection outlines.
      if (!SliceDisplayUtils.isSliceInViewport(ts, ts, visible, state)) continue
      val x = state.timeToPx(ts)
      ctx.fillDiamond(x, CENTER_Y_PX, HOVER_MARGIN_PX, DIAMOND_HEIGHT_PX, COLOR)
      if (selected.contains(point.id)) {
        selectedOutlines +=
          SliceDisplayUtils.calculateSelectionOutline(x, x, DIAMOND_TOP_PX, isInstant = true)
      }
    }
    // Outlines are drawn after all diamonds so they sit on top of neighbouring markers.
    drawSelectedSliceOutlines(ctx, selectedOutlines, DIAMOND_HEIGHT_PX)

    pointTooltip?.let { tooltip -> ctx.addOverlay(tooltip.area) { tooltip.render(it) } }
  }

  override fun onTrackMouseMove(
    repainter: Panel.Repainter,
    x: Double,
    y: Double,
    mods: Int,
  ): Panel.Hover {
    val data = track.getData(state.toRequest(), onUiThread(repainter)) ?: return Panel.Hover.NONE
    // Both a missing result and a cursor away from every marker give no hover.
    val point = nearestEntry(state, data.points, x) ?: return Panel.Hover.NONE

    // The id is captured now, so click selects the point that was hovered at this move.
    val id = point.id
    val pxX = state.timeToPx(point.timestampNs)
    val tooltip =
      createBoundsAwareTooltip(
          hoverText(state, point),
          pxX,
          DIAMOND_TOP_PX,
          HOVER_MARGIN_PX,
        )
        .also { pointTooltip = it }

    return object : Panel.Hover {
      override val redraw: Area
        get() = tooltip.area

      override val isOverlay: Boolean = true

      /**
       * Clearing the tooltip makes the next renderTrack add no overlay.
       */
      override fun stop() {
        pointTooltip = null
      }

      override val cursor: Cursor get() = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

      override fun click(): Boolean {
        // Keyboard modifiers from the move are forwarded, so the click uses the modifiers held
        // when the hover began.
        return SliceSelectionUtils.onSliceClick(
          id,
          track.selectionType,
          track,
          state,
          mods,
        )
      }
    }
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    // A time-range selection adds this track's slices in the range under the memorySnapshot kind.
    builder.add(Selection.Kind.memorySnapshot, track.getSlices(range, 0, 0))
  }
}
