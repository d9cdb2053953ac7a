/*
 * Reads the slices of one thread track id from the `slice` table, with the default column
 * definitions. The [ThreadInfo] is kept only to pass to a single selected slice, so that selection
 * knows its thread; a selection built from many rows has no thread. Drawing uses the plain base
 * data.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.threads

import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandlerForTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/** The slices of one thread track (rows of the `slice` table on that track). */
class ThreadSliceDataHandler(qe: QueryEngine, trackId: Long, private val thread: ThreadInfo) :
  SliceDataHandlerForTrack<SliceDataHandler.Data>(qe, "slice", trackId) {

  /**
   * No extra columns are read, so the base data is enough.
   */
  override fun createData(request: Track.DataRequest, rows: Int) = SliceDataHandler.Data(request, rows)

  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices = ThreadSlices(row, args, flows, thread)

  override fun buildSlices(result: QueryEngine.Result): Slices = ThreadSlices(result)

  /** Slices of a thread; [thread] is known when they come from one thread's track. */
  class ThreadSlices : Slices {
    // Set only by the single-row constructor; null for a selection built from a query result.
    val thread: ThreadInfo?

    constructor(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows, thread: ThreadInfo) : super(row, args, flows, "Thread slice") {
      this.thread = thread
    }

    constructor(result: QueryEngine.Result) : super(result, "Thread slices") {
      // A result may hold rows of any depth range, so no thread is given to it.
      thread = null
    }
  }
}
