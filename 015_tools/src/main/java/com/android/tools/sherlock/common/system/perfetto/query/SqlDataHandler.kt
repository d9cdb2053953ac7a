package com.android.tools.sherlock.common.system.perfetto.query

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.google.common.util.concurrent.ListenableFuture

/** Computes a track's data with SQL: [initialize] runs once, then [computeData] per request. */
interface SqlDataHandler<D : Track.Data> {
  fun initialize(): ListenableFuture<*>

  fun computeData(request: Track.DataRequest): ListenableFuture<D>
}
