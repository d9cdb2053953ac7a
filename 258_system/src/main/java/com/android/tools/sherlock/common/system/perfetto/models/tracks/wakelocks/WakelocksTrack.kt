/*
 * Represents the long wakelocks track as a mipmapped slice track whose data comes entirely from
 * WakelocksSliceDataHandler. It carries the slice count and max depth found beforehand, reports
 * wakelock selections, and manages no track ids of its own.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.wakelocks

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.ListenableFuture

/**
 * "android_long_wakelocks" track.
 */
class WakelocksTrack(qe: QueryEngine, val info: WakelocksInfo)
  : MipmappedSliceTrack<SliceDataHandler.Data>(qe, "android_long_wakelocks") {

  /**
   * This is the precomputed depth from WakelocksInfo, not a value derived from the loaded data.
   */
  val maxDepth = info.maxDepth

  override val sliceDataHandler = WakelocksSliceDataHandler(qe)

  override fun computeData(request: Track.DataRequest): ListenableFuture<SliceDataHandler.Data> {
    return sliceDataHandler.computeData(request)
  }

  override val selectionType: Selection.Kind
    get() = Selection.Kind.wakelock

  override val managedTrackIds: Set<Long>
    get() = emptySet()
}
