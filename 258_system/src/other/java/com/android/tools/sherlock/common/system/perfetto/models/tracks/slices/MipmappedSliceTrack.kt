/*
 * Base for slice tracks that hand all slice work to a SliceDataHandler the subclass provides.
 * initialize, getSlice and getSlices forward to it unchanged and return its futures, so the
 * handler's setup and query results define this track's behaviour.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.ListenableFuture

abstract class MipmappedSliceTrack<T : Track.Data>(qe: QueryEngine, id: String) :
  Track.WithQueryEngine<T>(qe, id), SliceTrack<Slices> {

  protected abstract val sliceDataHandler: SliceDataHandler<*>

  override fun initialize(): ListenableFuture<*> = sliceDataHandler.initialize()

  override fun getSlice(id: Long): ListenableFuture<Slices?> = sliceDataHandler.getSlice(id)

  override fun getSlices(range: TimeSpan, minDepth: Int, maxDepth: Int): ListenableFuture<Slices> =
    sliceDataHandler.getSlices(range, minDepth, maxDepth)
}
