/*
 * Models an async slice track that merges several layers, each with its own track id and depth
 * offset, under one id built from the process upid and the first layer's track id. Data requests
 * go to an AsyncSliceDataHandler built with that same id and async info. Depth resolution reads a
 * slice's track and depth from the slice table, then adds that layer's offset.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.async

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDepthResolver
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.async.AsyncSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class AsyncSliceTrack(qe: QueryEngine, private val async: AsyncInfo) :
  MipmappedSliceTrack<SliceDataHandler.Data>(qe, createTrackId(async)), SliceDepthResolver {
  override val sliceDataHandler: AsyncSliceDataHandler =
    AsyncSliceDataHandler(qe, createTrackId(async), async)
  /**
   * Collects each layer's track id into a set, so duplicate ids appear once.
   */
  override fun getManagedTrackIds(): Set<Long> = async.layers.map { it.trackId }.toSet()
  override val selectionType: Selection.Kind
    get() = Selection.Kind.async

  /**
   * Rebuilt from the layers on every access; if two layers share a track id, associateBy keeps the
   * last layer's offset.
   */
  private val depthOffsetsByTrackId: Map<Long, Int>
    get() = async.layers.associateBy({ it.trackId }, { it.depthOffset })

  override fun computeData(request: Track.DataRequest): ListenableFuture<SliceDataHandler.Data> =
    sliceDataHandler.computeData(request)

  /**
   * Given a slice ID, resolves the depth that that slice was rendered at.
   */
  override fun resolveDepth(sliceId: Long): ListenableFuture<Int> =
    MoreFutures.transformAsync(
      QueryEngineImpl.expectOneRow(qe.query("SELECT track_id, depth FROM slice WHERE id = $sliceId"))
    ) { sliceResult ->
      val trackId = sliceResult.getLong(0)
      val internalDepth = sliceResult.getInt(1)
      // A track that matches no layer gets offset 0; for example, internal depth 2 on a layer with
      // offset 3 resolves to depth 5.
      val depthOffset = depthOffsetsByTrackId[trackId] ?: 0
      Futures.immediateFuture(depthOffset + internalDepth)
    }

  companion object {
    /**
     * The handler id and the track id come from this same function, so both name the track
     * identically.
     */
    private fun createTrackId(async: AsyncInfo): String {
      // The first layer's track id identifies the async track.
      return "proc_async_${async.upid}_${async.layers[0].trackId}"
    }
  }
}
