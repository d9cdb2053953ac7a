/*
 * Shows one process's thread activity as a mipmapped slice track, with one lane per given thread
 * lane. Slices come from a ProcessActivitySliceDataHandler built over the same lanes. computeData
 * turns them into CpuActivityData, using each slice's depth as its lane index to find the thread's
 * utid. The lane list must be non-empty and must cover every depth that the handler returns.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * A summary track showing a process's activity as slices, with one lane per thread.
 */
class ProcessActivitySliceTrack(
    qe: QueryEngine,
    override val process: ProcessInfo,
    val lanes: List<ThreadTrackLane>
) : MipmappedSliceTrack<CpuActivityData>(qe, "proc_${process.upid}"), ProcessSummaryTrack {
    /**
     * Rejecting an empty list at construction keeps laneCount positive and gives lanes to index.
     */
    init {
        if (lanes.isEmpty()) {
            throw IllegalArgumentException("ProcessActivitySliceTrack requires at least one lane")
        }
    }
    override val sliceDataHandler = ProcessActivitySliceDataHandler(qe, "proc_activity_${process.upid}", lanes)
    /**
     * The set of every lane's track id; lanes that share a track id appear only once.
     */
    override val managedTrackIds = lanes.map { it.trackId }.toSet()
    override val selectionType = Selection.Kind.thread
    override val updatesSelectedThreads = false
    override val traceData: TrackTraceData
        get() = super<ProcessSummaryTrack>.traceData

    override fun computeData(request: Track.DataRequest): ListenableFuture<CpuActivityData> {
        return MoreFutures.transform(sliceDataHandler.computeData(request)) { slices: SliceDataHandler.Data ->
            val rows = slices.ids.size
            val ids = slices.ids
            val starts = slices.starts
            val ends = LongArray(rows)
            for (i in 0 until rows) {
                // Unfinished slices (original duration of -1) keep an end of -1.
                ends[i] = if (slices.originalDurs[i] == -1L) {
                    -1
                } else {
                    slices.ends[i]
                }
            }
            val depths = slices.depths
            val utids = LongArray(rows)
            // A slice's depth picks its lane, so depth 2 takes lanes[2].thread.utid; a depth of
            // lanes.size or more would throw.
            for (i in 0 until rows) {
                utids[i] = lanes[slices.depths[i]].thread.utid
            }
            CpuActivityData(request, ids, starts, ends, depths, utids)
        }
    }

    override fun laneCount(state: PerfettoTraceState): Int {
        return lanes.size
    }

    override fun laneIndex(state: PerfettoTraceState, laneId: Int): Int {
        // Lane ids are already positions in lanes, so no remapping is needed.
        return laneId
    }

    override fun tooltipText(state: PerfettoTraceState, data: CpuActivityData, index: Int): String {
        // Looks up the lane by the slice's lane id, then shows that thread's display for the
        // lane's track above the process name.
        val lane = lanes[data.laneIds!![index]]
        return "\\b${lane.thread.getTrackDisplay(lane.trackInfo)}\nP: ${process.displayName}"
    }

    override fun addSelection(
        builder: Selection.CombiningBuilder,
        state: PerfettoTraceState,
        range: TimeSpan
    ) {
        // The 0 and Integer.MAX_VALUE bounds pass the widest int range to getSlices for this time
        // range.
        builder.add(selectionType, getSlices(range, 0, Integer.MAX_VALUE))
    }
}
