package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area

/**
 * Implemented by a root panel to take part in track selection. TraceInteractionManager registers
 * only panels whose rootPanel implements this with the selection handler; other panels get
 * scrolling and keys but no selection.
 */
interface SelectableTrackPanel {
    /**
     * The current state of the Perfetto trace.
     */
    val state: PerfettoTraceState

    /**
     * The X-coordinate where the timeline content begins.
     */
    val trackContentX: Double

    /**
     * Collects selection information for the given [trackIds] and [range].
     *
     * @param builder The builder to add selections to.
     * @param trackIds The set of track IDs included in the interaction area.
     * @param range The time range of the selection.
     */
    fun collectSelection(builder: Selection.CombiningBuilder, trackIds: Set<String>, range: TimeSpan)

    /**
     * Collects track IDs from panels that intersect with the provided [area].
     *
     * @param area The area to check.
     * @return A set of track IDs that should be part of a selection in this area.
     */
    fun collectAreaTrackIds(area: Area): Set<String>
}
