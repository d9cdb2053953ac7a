/*
 * A track for app startups that hands all its data loading to its AppStartupsSliceDataHandler and
 * leaves everything else to the base mipmapped slice track. Selecting one of its slices reports
 * the startup selection kind.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.startups

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.ListenableFuture

/**
 * Track that displays android app startups.
 */
class AppStartupsTrack(qe: QueryEngine) : MipmappedSliceTrack<SliceDataHandler.Data>(qe, "android_app_startups") {

  override val sliceDataHandler: AppStartupsSliceDataHandler = AppStartupsSliceDataHandler(qe)

  override val selectionType: Selection.Kind
    get() = Selection.Kind.startup

  override fun computeData(request: Track.DataRequest): ListenableFuture<SliceDataHandler.Data> {
    return sliceDataHandler.computeData(request)
  }

  /**
   * Claims no track IDs, because its rows come from the android_startups table rather than from a
   * Perfetto track.
   */
  override val managedTrackIds: Set<Long>
    get() = emptySet()
}
