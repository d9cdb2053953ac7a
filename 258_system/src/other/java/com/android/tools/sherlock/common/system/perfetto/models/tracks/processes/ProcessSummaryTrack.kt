/*
 * Defines what a process summary track exposes to its callers: an id, the process, the selection
 * kind, and whether selecting also updates selected threads. Data is requested through getData
 * with a UI-thread callback, and the result may be null. Lane ids map to positions through
 * laneIndex, bounded by laneCount.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.google.common.util.concurrent.ListenableFuture

/**
 * Source of CPU activity data summarizing a process, split into lanes.
 * It also supports selecting its slices.
 */
interface ProcessSummaryTrack {
    val id: String
    val process: ProcessInfo
    val selectionType: Selection.Kind
    val updatesSelectedThreads: Boolean

    fun getData(req: Track.DataRequest, onUiThread: Track.OnUiThread<CpuActivityData>): CpuActivityData?

    fun laneCount(state: PerfettoTraceState): Int

    /**
     * In ProcessSliceTrack, a lane id is a CPU id, and -1 is returned when no lane matches.
     */
    fun laneIndex(state: PerfettoTraceState, laneId: Int): Int

    fun tooltipText(state: PerfettoTraceState, data: CpuActivityData, index: Int): String?

    fun getSlice(id: Long): ListenableFuture<out Selection<*>>

    /**
     * Adds this track's slices within range to the combining builder.
     */
    fun addSelection(builder: Selection.CombiningBuilder, state: PerfettoTraceState, range: TimeSpan)
}
