package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TracePanel
import java.awt.MouseInfo

/**
 * Manages the interaction and state of the trace viewport.
 * Handles zooming and panning of the visible trace area.
 */
class TraceViewportController(
    private val horizontalState: ScrollablePanel.HorizontalScrollState,
    private val redraw: (Boolean)->Unit,
    private val panels: List<TracePanel>,
) {

    /**
     * Handles a zoom request anchored to a specific X coordinate in canvas space.
     */
    fun zoomAt(anchorX: Double, direction: Int, isFast: Boolean = false): Boolean {
        val zoomFactor = calculateZoomFactor(direction, isFast)
        return applyZoom(anchorX, zoomFactor)
    }

    /**
     * Handles a zoom request anchored to the current mouse position.
     */
    fun zoomToMouse(direction: Int, isFast: Boolean = false): Boolean {
        // Returns false without zooming when no panel is registered.
        val anchorX = findMouseX() ?: return false
        val zoomFactor = calculateZoomFactor(direction, isFast)
        return applyZoom(anchorX, zoomFactor)
    }

    /**
     * A direction of 0 counts as negative. The step is the multiplier times 0.05: a positive
     * direction gives 0.9 (slow) or 0.85 (fast), otherwise 1.1 or 1.15.
     */
    private fun calculateZoomFactor(direction: Int, isFast: Boolean): Double {
        val speedMultiplier = if (isFast) ZOOM_FAST_MULTIPLIER else ZOOM_SLOW_MULTIPLIER
        val sign = if (direction > 0) 1 else -1
        val rawFactor = sign * speedMultiplier * ZOOM_FACTOR_SCALE
        return 1.0 - rawFactor
    }

    private fun applyZoom(anchorX: Double, zoomFactor:Double): Boolean {
        // redraw runs only when the state reports a change, so a zoom that changes nothing
        // triggers no repaint.
        val modified = horizontalState.zoom(anchorX, zoomFactor)
        if (modified) {
            redraw(true)
        }
        return modified
    }

    /**
     * Zooms by the given factor around [anchorX]; redraws with `false` when the state changed.
     */
    fun zoomByFactor(anchorX: Double, zoomFactor: Double): Boolean {
        // Same flow as applyZoom, but the factor is used as given and redraw receives false
        // instead of true.
        val modified = horizontalState.zoom(anchorX, zoomFactor)
        if (modified) {
            redraw(false)
        }
        return modified
    }

    /**
     * Handles horizontal scrolling (panning) based on a pixel delta.
     * @return `true` if the viewport state was modified, `false` otherwise.
     */
    fun panHorizontal(deltaPx: Double): Boolean {
        val modified = horizontalState.panVisibleTime(deltaPx)
        if (modified) {
            redraw(true)
        }
        return modified
    }

    /**
     * Handles vertical scrolling (panning) based on a pixel delta.
     * @return `true` if the viewport state was modified, `false` otherwise.
     */
    fun panVertically(deltaPx: Double, sourcePanel: TracePanel? = null): Boolean {
        // An explicit source panel takes precedence over the hovered one. With neither, nothing
        // scrolls and no redraw happens.
        val activePanel = sourcePanel ?: findHoveredPanel() ?: return false
        val modified = activePanel.panVertically(deltaPx)
        if (modified) {
            redraw(true)
        }
        return modified
    }

    /**
     * Finds the panel currently under the mouse cursor by checking [TracePanel.mousePosition].
     * @return The hovered [TracePanel], or null if no panel is hovered.
     */
    fun findHoveredPanel(): TracePanel? {
        // TracePanel tracks mousePosition; the one with a non-null position is hovered
        return panels.firstOrNull { it.mousePosition != null }
    }

    /**
     * Finds the mouse X coordinate in canvas space of the hovered panel, or of the first panel if none is hovered.
     */
    private fun findMouseX(): Double? {
        // Find the actual hovered panel to use it as the reference for screenToCanvas conversion.
        // Fallback to the first panel if none is hovered (though zoom usually implies hover).
        val referencePanel = findHoveredPanel() ?: panels.firstOrNull() ?: return null


        // The pointer location is in screen coordinates, so it must go through the panel's
        // screenToCanvas before it can anchor a zoom.
        val mousePos = MouseInfo.getPointerInfo().location
        // Use the reference panel's screenToCanvas to ensure correct scroll offset handling
        val canvasPos = referencePanel.screenToCanvas(mousePos)

        return canvasPos.x
    }


    companion object {
        // Zoom Settings
        // This scale factor is used with the zoomAt logic
        private const val ZOOM_FACTOR_SCALE = 0.05
        /**
         * With ZOOM_FACTOR_SCALE these give a step of 0.15 for fast zoom and 0.1 for slow zoom.
         */
        private const val ZOOM_FAST_MULTIPLIER = 3
        private const val ZOOM_SLOW_MULTIPLIER = 2

        // Scroll Unit Increment
        const val TRACE_SCROLL_UNIT_INCREMENT = 10
    }
}
