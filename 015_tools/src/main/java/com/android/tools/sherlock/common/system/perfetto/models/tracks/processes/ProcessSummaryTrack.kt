/*
 * Describes a per-process summary track. It exposes activity data through getData, maps lane ids
 * to display rows, supplies tooltips, and feeds range selections into a combining builder.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.google.common.util.concurrent.ListenableFuture

/** A summary track showing the activity occurring for a particular process. */
interface ProcessSummaryTrack : ShowsTraceData {

  val id: String
  val process: ProcessInfo

  /**
   * By default it reports no specific track ids and scopes trace data to the process's upid.
   */
  override val traceData: TrackTraceData get() {
    return TrackTraceData.ofTrackIds(emptyList(), upid = process.upid)
  }

  val selectionType: Selection.Kind

  val updatesSelectedThreads: Boolean

  fun getData(
      req: Track.DataRequest,
      onUiThread: Track.OnUiThread<CpuActivityData>
  ): CpuActivityData?

  fun laneCount(state: PerfettoTraceState): Int

  /**
   * Maps a lane id from the data to its display row; ProcessSliceTrack returns -1 for unknown ids.
   */
  fun laneIndex(state: PerfettoTraceState, laneId: Int): Int

  fun tooltipText(state: PerfettoTraceState, data: CpuActivityData, index: Int): String?

  fun getSlice(id: Long): ListenableFuture<out Selection<*>>

  /**
   * Implementations add their selection for range to builder rather than returning one.
   */
  fun addSelection(builder: Selection.CombiningBuilder, state: PerfettoTraceState, range: TimeSpan)
}
