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

  /**
   * One handler is kept per track so every data request goes through the same instance.
   */
  private val sliceDataHandler: AppStartupsSliceDataHandler = AppStartupsSliceDataHandler(qe)

  override fun getSliceDataHandler(): AppStartupsSliceDataHandler = sliceDataHandler

  override fun getSelectionType(): Selection.Kind {
    // Selecting a slice here yields a startup selection.
    return Selection.Kind.startup
  }

  override fun computeData(request: Track.DataRequest): ListenableFuture<SliceDataHandler.Data> {
    return getSliceDataHandler().computeData(request)
  }

  /**
   * The track claims no other track ids, since its rows are not tied to existing tracks.
   */
  override fun getManagedTrackIds(): Set<Long> = emptySet()
}
