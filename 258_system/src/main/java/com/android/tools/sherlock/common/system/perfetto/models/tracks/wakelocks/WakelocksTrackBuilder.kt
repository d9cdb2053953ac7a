/*
 * Adds the long wakelocks track and its panel to the model builder's track list, but only if
 * WakelocksInfo.listWakelocksInfo has already stored info showing at least one slice. The panel is
 * created lazily per trace state through the UI factory, with the track tagged as kind WAKELOCKS.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.wakelocks

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.wakelocks.WakelocksPanel

object WakelocksTrackBuilder : TrackBuilder {
  private const val TRACK_NAME = "Long wakelocks"

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    // A missing wakelocksInfo means either that no slices were found or that listWakelocksInfo has
    // not run yet; in both cases no track is added.
    val wakelocksInfo = data.wakelocksInfo ?: return

    val track = WakelocksTrack(data.qe, wakelocksInfo)
    // Null is passed as the first argument, with the track's own id and a fixed title.
    data.tracks.addTrack(
      null,
      track.id,
      TRACK_NAME,
      TrackUiFactory.single({ traceState: PerfettoTraceState ->
        WakelocksPanel(traceState, track)
      }, true, RenderContext.Truncate.RIGHT),
      kind = TrackKind.WAKELOCKS
    )
  }
}
