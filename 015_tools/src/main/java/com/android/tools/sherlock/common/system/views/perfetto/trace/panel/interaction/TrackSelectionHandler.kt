package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TracePanel
import com.google.common.util.concurrent.ListenableFuture
import java.awt.geom.Point2D
import kotlin.math.min

/**
 * Drag points are kept in screen coordinates so a drag started in one panel can extend across
 * others. Each panel maps them back to its own canvas.
 */
class TrackSelectionHandler(private val onSelectionUpdated: () -> Unit) {

  // Registered model/view pairs
  private val viewsByModel = mutableMapOf<SelectableTrackPanel, TracePanel>()

  // Selection state (screen coordinates, shared across panels)
  private var dragOriginPoint: Point2D.Double? = null
  private var dragPositionPoint: Point2D.Double? = null

  fun register(model: SelectableTrackPanel, view: TracePanel) {
    // Registering the same model again replaces its view.
    viewsByModel[model] = view
  }

  // ---- Selection ----

  fun startDrag(originPanel: SelectableTrackPanel, x: Double, y: Double) {
    val view = viewsByModel[originPanel] ?: return
    val screenPt = view.canvasToScreen(Point2D.Double(x, y))
    dragOriginPoint = screenPt
    dragPositionPoint = screenPt
    onSelectionUpdated()
  }

  fun updateDrag(originPanel: SelectableTrackPanel, x: Double, y: Double) {
    val view = viewsByModel[originPanel] ?: return
    dragPositionPoint = view.canvasToScreen(Point2D.Double(x, y))
    onSelectionUpdated()
  }

  fun finishDrag() {
    val start = dragOriginPoint
    val end = dragPositionPoint

    if (start != null && end != null && viewsByModel.isNotEmpty()) {
      val state = viewsByModel.keys.first().state
      state.clearSelectedThreads()

      var selectionRange: TimeSpan? = null
      val selectionTrackIds = mutableSetOf<String>()

      for ((model, view) in viewsByModel) {
        val screenRect = computeSelectionArea(start, end, view)
        if (screenRect.isEmpty) continue

        // Track content region of this panel
        val contentOriginX = model.trackContentX
        // Example: a root 1000 px wide with content starting at 200 leaves 800 px of track
        // content.
        val contentWidth = view.rootPanel.width.toDouble() - contentOriginX
        val contentHeight = view.rootPanel.height.toDouble()

        // Clip to the track content and shift into content coordinates
        val validArea =
          screenRect
            .intersect(contentOriginX, 0.0, contentWidth, contentHeight)
            .translate(-contentOriginX, 0.0)

        if (validArea.isEmpty) continue

        val currentRange =
          TimeSpan(state.pxToTime(validArea.x), state.pxToTime(validArea.x + validArea.width))
        // Overwritten per panel: the last panel whose track content the drag covers supplies the
        // range.
        selectionRange = currentRange

        // Let the model collect whatever tracks it owns within this area
        model.collectAreaTrackIds(screenRect).let { trackIds ->
          selectionTrackIds.addAll(trackIds)
        }
      }

      // Needs both a time range and at least one track; otherwise any prior selection is reset.
      if (selectionRange != null && selectionTrackIds.isNotEmpty()) {
        selectArea(selectionRange, selectionTrackIds)
      } else {
        // No track content in the drag area: clear any prior selection
        state.resetSelections()
      }
    }
    // Always cleared, even with no registered views, and listeners are notified so the drag
    // overlay goes away.
    dragOriginPoint = null
    dragPositionPoint = null
    onSelectionUpdated()
  }

  /**
   * Selects the given time range on the given tracks across all registered panels and
   * highlights it.
   */
  fun selectArea(range: TimeSpan, trackIds: Set<String>): ListenableFuture<Selection.Selections> {
    val builder = Selection.CombiningBuilder()
    for (model in viewsByModel.keys) model.collectSelection(builder, trackIds, range)
    val selections = builder.build()

    // With no registered panels the empty combined selection is returned and nothing is applied.
    val firstEntry = viewsByModel.entries.firstOrNull() ?: return selections
    val model = firstEntry.key
    val view = firstEntry.value
    val state = model.state

    // Apply to state
    state.setSelections(selections, isAreaSelection = true)

    // Apply highlight ("M" keybind handles manual highlighting separately)
    view.rootPanel.highlightHandler.setHighlight(range, trackIds)

    return selections
  }

  fun getSelectionArea(model: SelectableTrackPanel): Area {
    val startPx = dragOriginPoint ?: return Area.EMPTY
    val endPx = dragPositionPoint ?: return Area.EMPTY
    val view = viewsByModel[model] ?: return Area.EMPTY
    return computeSelectionArea(startPx, endPx, view)
  }

  /**
   * Computes a normalized Area from two screen-space points, transforms them to the view's canvas
   * space and clamps it to the root panel bounds.
   */
  private fun computeSelectionArea(
    startScreen: Point2D.Double,
    endScreen: Point2D.Double,
    view: TracePanel,
  ): Area {
    val start = view.screenToCanvas(startScreen)
    val end = view.screenToCanvas(endScreen)

    // Normalized so dragging left or up still gives a positive size. From (100, 40) to (60, 10)
    // this gives x=60, y=10, width=40, height=30.
    val rawArea =
      Area(
        x = min(start.x, end.x),
        y = min(start.y, end.y),
        width = kotlin.math.abs(start.x - end.x),
        height = kotlin.math.abs(start.y - end.y),
      )

    return rawArea.intersect(
      x = 0.0,
      y = 0.0,
      width = view.rootPanel.width.toDouble(),
      height = view.rootPanel.height.toDouble(),
    )
  }
}
