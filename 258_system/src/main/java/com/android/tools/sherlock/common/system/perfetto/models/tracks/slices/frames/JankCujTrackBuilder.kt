/*
 * Adds one top-level "Jank CUJs" track to the model's track list, but only when listJankCujInfo
 * has set data.jankCujInfo, which it does when at least one matching CUJ slice exists. The track
 * starts expanded, shows its name, and is drawn by a single JankCujPanel that truncates to the
 * right.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.frame.JankCujPanel

/** A [TrackBuilder] for [JankCujTrack]. */
object JankCujTrackBuilder : TrackBuilder {

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    // Without CUJ info the method returns here, so traces with no CUJ slices get no Jank CUJs
    // track at all.
    val cujInfo = data.jankCujInfo ?: return
    val track = JankCujTrack(data.qe, cujInfo)
    data.tracks.addTrack(
      parent = null,
      id = track.id,
      name = "Jank CUJs",
      uiFactory =
        TrackUiFactory.single(
          { JankCujPanel(it, track) },
          glob = true,
          renderContextTruncationStrategy = RenderContext.Truncate.RIGHT,
          showTrackName = true,
        ),
      defaultExpanded = true,
      kind = TrackKind.JANK_CUJ,
    )
  }
}
