/*
 * Restricts slice analysis to one or more track IDs through a WHERE clause over the given table.
 * When the IDs are unusable, initialization and data computation return empty results at once
 * instead of deferring to the superclass.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Manager for data analysis for slice tracks.
 */
abstract class SliceDataHandlerForTrack<D : SliceDataHandler.Data>(
  private val qe: QueryEngine,
  private val table: String,
  private val trackIds: List<Long>
) : SliceDataHandler<D>(qe, "slices_${trackIds.joinToString("_")}") {
  /**
   * False when the list is empty or any ID is negative, e.g. [3, -1]; in that case initialize and
   * computeData never reach the superclass.
   */
  private val isValid = trackIds.isNotEmpty() && trackIds.none { it < 0 }

  constructor(qe: QueryEngine, table: String, trackId: Long) :
    this(qe, table, listOf(trackId))

  /**
   * One ID gives "t WHERE track_id = 3"; [3, 7] gives "t WHERE track_id IN (3, 7)", since
   * joinToString separates with a comma and a space.
   */
  override fun getSourceTableClause(): String = if (trackIds.size == 1) {
    "$table WHERE track_id = ${trackIds.first()}"
  } else {
    "$table WHERE track_id IN (${trackIds.joinToString()})"
  }

  override fun initialize(): ListenableFuture<QueryEngine.Result> {
    if (!isValid) return Futures.immediateFuture(QueryEngine.Result.EMPTY)
    else return super.initialize()
  }

  override fun computeData(request: Track.DataRequest): ListenableFuture<D> = if (!isValid) {
    Futures.immediateFuture(createData(request, 0))
  } else super.computeData(request)
}
