/*
 * Binds JankCujTrack to its own JankCujSliceDataHandler: each data request is passed straight to
 * that handler's computeData, and selections are reported as the jankCuj kind. maxDepth is copied
 * from the JankCujInfo that listJankCujInfo built. The track and its handler are both created with
 * the "jank_cujs" key.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.ListenableFuture

/** A view model for JankCUJ track. */
class JankCujTrack(
  qe: QueryEngine,
  /** The track cuj information. */
  val cujInfo: JankCujInfo,
) : MipmappedSliceTrack<JankCujSliceDataHandler.Data>(qe, "jank_cujs") {

  /** The maximum depth of this cuj track. */
  val maxDepth: Int = cujInfo.maxDepth

  override val sliceDataHandler: JankCujSliceDataHandler = JankCujSliceDataHandler(qe)

  override val selectionType: Selection.Kind
    get() = Selection.Kind.jankCuj

  /**
   * An empty set, so this track claims no other track ids as its own.
   */
  override val managedTrackIds: Set<Long> = emptySet()

  override fun computeData(
    request: Track.DataRequest
  ): ListenableFuture<JankCujSliceDataHandler.Data> = sliceDataHandler.computeData(request)
}
