/*
 * Shows the slice-table rows of all of [async]'s layer tracks as one track: the layer track ids go
 * to the base handler, and only the depth column is rewritten so each layer's rows sit below the
 * previous layers'. For example, a slice at depth 1 on a layer with offset 3 is drawn in row 4.
 * Drawing uses the plain base data with no extra columns. Selections come back as [AsyncSlices],
 * titled by how many rows they were built from.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.async

import com.android.tools.sherlock.common.system.perfetto.models.tracks.async.AsyncInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceColumn
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandlerForTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/**
 * The slices of one async track [id]: the slice table's rows on each of [async]'s layers, each
 * layer's depths shifted down by its offset so the layers stack without overlapping.
 */
class AsyncSliceDataHandler(qe: QueryEngine, val id: String, private val async: AsyncInfo) :
  SliceDataHandlerForTrack<SliceDataHandler.Data>(qe, "slice", async.layers.map { it.trackId }) {

  // With every offset 0 the plain `depth` column is kept and no CASE is built. Otherwise, with
  // layers (track 7, offset 0) and (track 9, offset 2), this gives `depth + CASE track_id WHEN 7
  // THEN 0 WHEN 9 THEN 2 ELSE 0 END`, and a track id not in the layers keeps its own depth.
  override fun getColumnDefinition(column: SliceColumn): String =
    if (column == Slices.StandardSliceColumns.DEPTH && async.layers.any { it.depthOffset != 0 }) {
      "depth + CASE track_id " + async.layers.joinToString(" ") { "WHEN ${it.trackId} THEN ${it.depthOffset}" } + " ELSE 0 END"
    } else super.getColumnDefinition(column)

  // No extra columns are read, so the base data holds everything drawn.
  override fun createData(request: Track.DataRequest, rows: Int) = SliceDataHandler.Data(request, rows)

  // A single selected slice keeps the args and flows that were passed in.
  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices = AsyncSlices(row, args, flows)

  // Built from many rows, so every slice has empty args and flows.
  override fun buildSlices(result: QueryEngine.Result): Slices = AsyncSlices(result)

  /** Slices of an async track. */
  class AsyncSlices : Slices {
    constructor(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows) : super(row, args, flows, "Async slice")

    constructor(result: QueryEngine.Result) : super(result, "Async slices")
  }
}
