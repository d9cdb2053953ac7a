/*
 * Creates the VSync track only when exactly one process counter named "VSYNC-app" exists; with
 * none or several, vSync on the builder is left unset.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo

object VSyncTrackBuilder : TrackBuilder {
  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    val counters = data.build().getCounters(CounterInfo.Type.Process)["VSYNC-app"]
    if (counters.size != 1) return

    data.vSync = VSync(data.qe, counters[0])
  }
}
