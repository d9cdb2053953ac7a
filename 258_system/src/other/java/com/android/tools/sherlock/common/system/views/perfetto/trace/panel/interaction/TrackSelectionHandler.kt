/*
 * Tracks a drag rectangle that can span several registered track panels and turns it into a
 * selection and a highlight. startDrag and updateDrag store the drag ends as screen points, so
 * getSelectionArea can map them into any panel's own canvas. finishDrag turns the rectangle into a
 * time range and track ids, then selectArea applies them through the first registered model and
 * view.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TracePanel
import java.awt.geom.Point2D
import kotlin.math.abs
import kotlin.math.min

/**
 * Handles area selection across multiple tracks, including selection state tracking,
 * coordinate mapping, and highlight application.
 */
internal class TrackSelectionHandler(private val onSelectionUpdated: () -> Unit) {

    /**
     * Keeps registration order, because the first entry supplies the shared state and the view
     * used for highlighting.
     */
    private val viewsByModel = LinkedHashMap<SelectableTrackPanel, TracePanel>()

    /**
     * Both points are null while no drag is in progress, and they are kept in screen coordinates.
     */
    private var dragOriginPoint: Point2D.Double? = null
    private var dragPositionPoint: Point2D.Double? = null

    /**
     * Registers a new track panel.
     */
    fun register(model: SelectableTrackPanel, view: TracePanel) {
        viewsByModel[model] = view
    }

    fun startDrag(originPanel: SelectableTrackPanel, x: Double, y: Double) {
        val view = viewsByModel[originPanel] ?: return
        // Stored in screen space so that panels with different scroll offsets can each convert the
        // point back into their own canvas.
        val screenPt = view.canvasToScreen(Point2D.Double(x, y))
        dragOriginPoint = screenPt
        dragPositionPoint = screenPt
        onSelectionUpdated()
    }

    fun updateDrag(originPanel: SelectableTrackPanel, x: Double, y: Double) {
        val view = viewsByModel[originPanel] ?: return
        val screenPt = view.canvasToScreen(Point2D.Double(x, y))
        dragPositionPoint = screenPt
        onSelectionUpdated()
    }

    fun finishDrag() {
        val origin = dragOriginPoint
        val position = dragPositionPoint

        // Without an active drag or any registered panel, only the reset below runs.
        if (origin != null && position != null && viewsByModel.isNotEmpty()) {
            val primaryModel = viewsByModel.keys.first()
            val state: PerfettoTraceState = primaryModel.state
            state.clearSelectedThreads()

            var combinedRange: TimeSpan? = null
            var combinedTrackIds = mutableSetOf<String>()

            for ((model, view) in viewsByModel) {
                // Use computeSelectionArea for the intersection logic
                val area = computeSelectionArea(origin, position, view)
                if (area.isEmpty) continue

                // Intersect with the Track Content area (excluding the header on the left)
                val contentX = model.trackContentX
                val contentWidth = view.rootPanel.width
                // Clips the area to the data lane right of the header, then shifts x so that 0 is
                // the lane start before pixels are converted to time.
                val dataLane = area.intersect(contentX, 0.0, contentWidth - contentX, view.rootPanel.height)
                    .translate(-contentX, 0.0)
                if (!dataLane.isEmpty) {
                    // Each non-empty lane assigns the range, so the value left after the loop
                    // comes from the last such panel.
                    combinedRange = TimeSpan(state.pxToTime(dataLane.x), state.pxToTime(dataLane.x + dataLane.width))
                    // Track ids come from the full clipped area, header included, not only from
                    // the lane.
                    combinedTrackIds.addAll(model.collectAreaTrackIds(area))
                }
            }

            val range = combinedRange
            if (range != null && combinedTrackIds.isNotEmpty()) {
                selectArea(range, combinedTrackIds)
            } else {
                // A drag that crossed no lane or no track clears all selections.
                state.resetSelections()
            }
        }

        dragOriginPoint = null
        dragPositionPoint = null
        onSelectionUpdated()
    }

    fun selectArea(range: TimeSpan, trackIds: Set<String>) {
        val (model, view) = viewsByModel.entries.firstOrNull() ?: return

        val builder = Selection.CombiningBuilder()
        viewsByModel.keys.forEach { it.collectSelection(builder, trackIds, range) }
        model.state.setSelections(builder.build(), true)
        view.rootPanel.highlightHandler.setHighlight(range, trackIds)
    }

    /**
     * Returns the current selection area in the canvas coordinates of the model's view.
     */
    fun getSelectionArea(model: SelectableTrackPanel): Area {
        // Returns an empty area when no drag is active or the model is not registered.
        val start = dragOriginPoint ?: return Area.EMPTY
        val end = dragPositionPoint ?: return Area.EMPTY
        val view = viewsByModel[model] ?: return Area.EMPTY
        return computeSelectionArea(start, end, view)
    }

    /**
     * Helper to convert screen points to canvas coordinates and create a normalized area.
     */
    private fun computeSelectionArea(startScreen: Point2D.Double, endScreen: Point2D.Double, view: TracePanel): Area {
        val startCanvas = view.screenToCanvas(startScreen)
        val endCanvas = view.screenToCanvas(endScreen)
        // min and abs normalize the area for any drag direction; for example, canvas start (100,
        // 50) and end (40, 80) give x 40, y 50, width 60, height 30.
        val rawArea = Area(
            min(startCanvas.x, endCanvas.x),
            min(startCanvas.y, endCanvas.y),
            abs(startCanvas.x - endCanvas.x),
            abs(startCanvas.y - endCanvas.y)
        )
        return rawArea.intersect(0.0, 0.0, view.rootPanel.width, view.rootPanel.height)

    }
}
