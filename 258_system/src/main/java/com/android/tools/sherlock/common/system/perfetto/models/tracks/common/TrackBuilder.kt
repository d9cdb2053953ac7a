package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.models.PerfettoModel

/** Adds the tracks of one kind of trace data to the track tree being built. */
interface TrackBuilder {
  fun buildTracks(data: PerfettoModel.Data.Builder)
}
