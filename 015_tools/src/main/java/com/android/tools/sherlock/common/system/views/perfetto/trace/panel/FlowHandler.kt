package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Flow
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.TracksRootPanel
import java.awt.geom.Rectangle2D

/**
 * The flows (arrows between causally linked slices) of the selected slices: drawn over the track rows, and walked
 * with the previous/next flow keys.
 */
class FlowHandler(private val state: PerfettoTraceState) {
  /** The selected slices' flows, in time order of their targets. */
  var flows: List<Flow> = emptyList()
    private set

  /** The flow last navigated to, -1 for none. */
  private var navigationIndex = -1

  /** Reads the flows of the selected slices; the panel groups are redrawn through [redrawPanels]. */
  fun updateFlows(selection: Selection.Selections?, groups: List<Panel>, redrawPanels: () -> Unit) {
    val newFlows = mutableListOf<Flow>()
    selection?.forEach { _, items ->
      (items as? Slices)?.flows?.forEach { newFlows += it.flows }
    }
    newFlows.sortBy { it.end.sliceStartTs }
    if (newFlows != flows) {
      flows = newFlows
      navigationIndex = -1
      if (groups.isNotEmpty()) redrawPanels()
    }
  }

  /** Draws each flow whose two ends are shown in [root] as a line from the end of its source to the start of its target. */
  fun renderFlows(ctx: RenderContext, clip: Rectangle2D, root: TracksRootPanel) {
    for (flow in flows) {
      val beginY = PanelSearchUtils.findPanelYByTrackId(root.group, flow.begin.trackId) ?: continue
      val endY = PanelSearchUtils.findPanelYByTrackId(root.group, flow.end.trackId) ?: continue
      val x1 = root.trackContentX + state.timeToPx(flow.begin.sliceEndTs)
      val x2 = root.trackContentX + state.timeToPx(flow.end.sliceStartTs)
      val y1 = beginY + ROW_OFFSET + flow.begin.depth * SLICE_HEIGHT
      val y2 = endY + ROW_OFFSET + flow.end.depth * SLICE_HEIGHT
      if (maxOf(y1, y2) < clip.y || minOf(y1, y2) > clip.y + clip.height) continue
      ctx.drawLine(x1, y1, x2, y2, Theme.Color.MAIN_TRACK_SELECTION)
      ctx.drawCircle(x2, y2, 3.0, Theme.Color.MAIN_TRACK_SELECTION)
    }
  }

  /** Moves to the target of the next flow (after the last one navigated to). */
  fun navigateNextFlow() = navigate(+1)

  /** Moves to the source of the previous flow. */
  fun navigatePrevFlow() = navigate(-1)

  private fun navigate(step: Int) {
    if (flows.isEmpty()) return
    navigationIndex = (navigationIndex + step).coerceIn(0, flows.size - 1)
    val flow = flows[navigationIndex]
    if (step > 0) state.requestNavigationToSlice(flow.begin.trackId, flow.end)
    else state.requestNavigationToSlice(flow.end.trackId, flow.begin)
  }

  private companion object {
    /** Below the 25 px title row, at the middle of the first slice row. */
    const val ROW_OFFSET = 25.0 + 9.0
    const val SLICE_HEIGHT = 18.0
  }
}
