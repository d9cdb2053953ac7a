/*
 * Adds a single startup track to the model when earlier analysis found startups. It depends on
 * AppStartupsInfo.listAppStartupsInfo having run first, since that method sets appStartupsInfo
 * only when the count is positive.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.startups

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.startups.AppStartupsPanel

/**
 * Builds an [AppStartupsTrack] shown with an [AppStartupsPanel].
 */
object AppStartupsTrackBuilder : TrackBuilder {
  const val TRACK_NAME = "Android App Startups"

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    val appStartupsInfo = data.appStartupsInfo
    // A null info means no startups were counted, so no track or panel is added.
    if (appStartupsInfo == null) {
      return
    }

    val startupTrack = AppStartupsTrack(data.qe)
    // The factory lambda ignores its parent and third argument and builds one AppStartupsPanel
    // over this track under the same name.
    data.tracks.addTrack(null, startupTrack.id, TRACK_NAME,
                         TrackUiFactory.single({ trace, parent, _, context ->
                                       AppStartupsPanel(trace, TRACK_NAME, startupTrack)
                                     }, true, RenderContext.Truncate.RIGHT),
                         kind = TrackKind.APP_STARTUP)
  }
}
