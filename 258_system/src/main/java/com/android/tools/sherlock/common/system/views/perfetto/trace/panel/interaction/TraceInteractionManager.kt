package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TracePanel

/**
 * Manages user interactions for a Perfetto trace, wiring scrolling, keyboard and selection handling
 * into the registered panels.
 *
 * @property state The current state of the Perfetto trace.
 * @property flowHandler Handler for slice flow events.
 * @property selectionHandler Handler for track and slice selection.
 * @property highlightHandler Handler for highlights.
 * @property focusSearch Callback passed to the key listeners to focus the search.
 * @property redraw Callback to trigger a UI redraw.
 */
class TraceInteractionManager(
    private val state: PerfettoTraceState,
    private val flowHandler: FlowHandler,
    private val selectionHandler: TrackSelectionHandler,
    private val highlightHandler: HighlightHandler,
    private val focusSearch: () -> Unit,
    redraw: (Boolean) -> Unit,
) {
    /**
     * This same list instance is handed to the viewport controller and to every key listener, so
     * panels must be added only through addPanel.
     */
    private val panels = mutableListOf<TracePanel>()
    val viewportController: TraceViewportController = TraceViewportController(state, redraw, panels)
    /**
     * One scrollbar serves all registered panels instead of one per panel.
     */
    val sharedScrollbar: TraceTimelineScrollbar = TraceTimelineScrollbar(state, redraw)

    fun addPanel(panel: TracePanel) {
        panels.add(panel)
        panel.addMouseWheelListener(TraceMouseWheelListener(viewportController, panel))
        // Each panel gets its own key listener, built with the shared panels list.
        val keyListener = TraceKeyListener(
            viewportController,
            state,
            flowHandler,
            panels,
            highlightHandler,
            focusSearch
        )
        panel.addKeyListener(keyListener)
        // The same listener also tracks focus changes for this panel.
        panel.addFocusListener(keyListener)
        val root = panel.rootPanel
        // The check is on the panel's rootPanel, not the panel itself.
        if (root is SelectableTrackPanel) {
            selectionHandler.register(root, panel)
        }
    }

    /**
     * Call after visibleRange or totalRange changes to keep the shared scrollbar in sync.
     */
    fun updateScrollbars() {
        sharedScrollbar.update(state.visibleRange, state.totalRange)
    }
}
