/*
 * Shows the async slices of one process spread over several layers, where each layer has its own
 * track id and depth offset. Data loading is delegated to an AsyncSliceDataHandler built with the
 * same UI track id as this track. resolveDepth maps a slice to its displayed row by querying the
 * slice's track and depth and adding that layer's offset. Every layer-derived property is
 * recomputed from async.layers on each access.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.async

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDepthResolver
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.async.AsyncSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Track that shows the async slices of one upid, laid out over one or more layers.
 */
class AsyncSliceTrack(qe: QueryEngine, private val async: AsyncInfo):
  MipmappedSliceTrack<SliceDataHandler.Data>(qe, createTrackId(async)), SliceDepthResolver {

  /**
   * Holds the track id of every layer, with duplicates collapsed by the set.
   */
  override val managedTrackIds: Set<Long> get() = async.layers.map { layer -> layer.trackId }.toSet()
  override val traceData: TrackTraceData get() = TrackTraceData.ofTrackIds(managedTrackIds, upid = async.upid)
  override val selectionType: Selection.Kind get() = Selection.Kind.async

  override val sliceDataHandler: AsyncSliceDataHandler = AsyncSliceDataHandler(qe, createTrackId(async), async)

  /**
   * The map is rebuilt on each read. If two layers share a track id, associate keeps the later
   * layer's offset.
   */
  private val depthOffsetsByTrackId: Map<Long, Int> get() {
    return async.layers.associate { it.trackId to it.depthOffset }
  }

  override fun computeData(request: Track.DataRequest): ListenableFuture<SliceDataHandler.Data>
      = sliceDataHandler.computeData(request)

  override fun resolveDepth(sliceId: Long): ListenableFuture<Int?> {
    // Reads the slice's own track and its depth within that track.
    val depthFuture = QueryEngineImpl.expectOneRow(qe.query("SELECT track_id, depth FROM slice WHERE id = $sliceId"))
    return MoreFutures.transformAsync(depthFuture) {
      val trackId = it.getLong(0)
      val internalDepth = it.getInt(1)
      // A slice at internal depth 2 on a layer with offset 3 resolves to row 5. Track ids not in
      // this track's layers fall back to offset 0.
      val depthOffset = depthOffsetsByTrackId[trackId] ?: 0
      Futures.immediateFuture(depthOffset + internalDepth)
    }
  }

  /**
   * Upid 7 with first layer track 42 yields "proc_async_7_42". The layer list must be non-empty,
   * otherwise layers[0] throws.
   */
  companion object {
    /**
     * Create a track id that identifies this track in the UI.
     */
    private fun createTrackId(async: AsyncInfo): String = "proc_async_${async.upid}_${async.layers[0].trackId}"
  }
}
