package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.google.common.util.concurrent.ListenableFuture

/** A track whose rows are not the slice table's own depth: it tells the row a slice is drawn in. */
interface SliceDepthResolver {
  /** The row of the slice with the given id, or null when it is not on this track. */
  fun resolveDepth(sliceId: Long): ListenableFuture<out Int?>
}
