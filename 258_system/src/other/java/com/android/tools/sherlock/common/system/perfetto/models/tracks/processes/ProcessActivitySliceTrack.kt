/*
 * Presents a process as one timeline track with a lane per thread, built from top-level slices
 * that a ProcessActivitySliceDataHandler fetches over the same lanes. computeData reshapes the
 * handler's output into CpuActivityData, where each slice's depth is its lane index and is mapped
 * to that lane thread's utid. The lane count, tooltip and selection all index back into lanes by
 * that same value.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Drives a track for a process that only shows the active summary information as a set of timeline slices.
 */
class ProcessActivitySliceTrack(qe: QueryEngine, override val process: ProcessInfo, val lanes: List<ThreadTrackLane>) :
  MipmappedSliceTrack<CpuActivityData>(qe, "proc_${process.upid}"), ProcessSummaryTrack {

  init {
    // A non-empty lane list keeps the handler's track id IN list from being empty.
    require(lanes.isNotEmpty()) { "ProcessActivitySliceTrack requires at least one lane" }
  }

  override val sliceDataHandler = ProcessActivitySliceDataHandler(qe, "proc_activity_${process.upid}", lanes)

  override val managedTrackIds = lanes.map { it.trackId }.toSet()

  override val selectionType = Selection.Kind.thread

  override var updatesSelectedThreads = false
    private set

  override fun computeData(request: Track.DataRequest): ListenableFuture<CpuActivityData> =
    MoreFutures.transform(sliceDataHandler.computeData(request)) {
      CpuActivityData(
        request,
        it.ids,
        it.starts,
        LongArray(it.ids.size) { index -> if (it.originalDurs[index] == -1L) -1 else it.ends[index] },
        it.depths,
        LongArray(it.ids.size) { index -> lanes[it.depths[index]].thread.utid })
    }

  override fun laneCount(state: PerfettoTraceState): Int = lanes.size

  /**
   * Lane ids are already lane indexes, so each maps to itself.
   */
  override fun laneIndex(state: PerfettoTraceState, laneId: Int): Int = laneId

  public override fun tooltipText(state: PerfettoTraceState, data: CpuActivityData, index: Int): String =
    lanes[data.laneIds!![index]].let { lane ->
      "\\b${lane.thread.getTrackDisplay(lane.trackInfo)}\nP: ${process.displayName}"
    }

  override fun addSelection(builder: Selection.CombiningBuilder, state: PerfettoTraceState, range: TimeSpan) {
    // Select all lanes
    builder.add(selectionType, getSlices(range, 0, Int.MAX_VALUE))
  }
}
