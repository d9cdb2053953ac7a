package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind

/**
 * Immutable description of a track.
 *
 * [traceProcessorTrackIds], [utid], [upid] and [cpus] default to empty or null when not given.
 */
data class TrackInfo(
  val id: String,
  val name: String,
  val kind: TrackKind,
  val hierarchyPath: List<String>,
  val traceProcessorTrackIds: List<Long> = emptyList(),
  val utid: Long? = null,
  val upid: Long? = null,
  val cpus: List<Int> = emptyList(),
)
