/*
 * Supplies slice rows for a process view whose lanes are its threads' tracks, keeping only the
 * top-level slices of those tracks. The DEPTH column is redefined in SQL as the lane index of each
 * slice's track. The first buildSlices reads that index back to attach the lane's thread to each
 * row, so the two overrides must stay in step.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceColumn
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.threads.ThreadSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/**
 * This data handler is responsible for the data supporting the blockish view of a process.
 */
class ProcessActivitySliceDataHandler(qe: QueryEngine, id: String, val lanes: List<ThreadTrackLane>) :
  SliceDataHandler<SliceDataHandler.Data>(qe, id)
{

  /**
   * Comma-separated track ids for the SQL IN list; for example, lanes on tracks 5 and 9 give "5,
   * 9".
   */
  private val trackIdsList = lanes.map { it.trackId }.joinToString(", ")

  override fun getSourceTableClause() =
    // depth = 0 keeps only the top-level slices of each lane
    "slice WHERE track_id IN ($trackIdsList) AND depth = 0"

  /**
   * Child slices come from the full slice table, not from the depth-0 source clause.
   */
  override fun getSelfDurationChildSource(): String = "slice"

  /**
   * With lanes on tracks 5 and 9, DEPTH becomes CASE track_id WHEN 5 THEN 0 WHEN 9 THEN 1 ELSE 0
   * END.
   */
  override fun getColumnDefinition(column: SliceColumn): String =
    if (column == Slices.StandardSliceColumns.DEPTH) {
      // the depth column holds each slice's lane index
      lanes.withIndex().joinToString(" ", "CASE track_id ", " ELSE 0 END")
      { (laneIndex, lane) ->
        "WHEN ${lane.trackId} THEN $laneIndex"
      }
    }
    else super.getColumnDefinition(column)

  override fun createData(request: Track.DataRequest, rows: Int) =
    Data(request, rows)

  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices =
    ThreadSliceDataHandler.ThreadSlices(row, args, flows,
                                        lanes[row.getInt(selectionQueryColumnIndex(Slices.StandardSliceColumns.DEPTH))].thread)

  override fun buildSlices(result: QueryEngine.Result): Slices =
    ThreadSliceDataHandler.ThreadSlices(result)
}
