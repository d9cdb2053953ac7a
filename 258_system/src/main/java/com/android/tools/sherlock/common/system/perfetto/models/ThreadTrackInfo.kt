package com.android.tools.sherlock.common.system.perfetto.models

/** Describes a tree thread track. */
data class ThreadTrackInfo(
  val trackId: Long,

  /**
   * Helps a client determine a max depth of an internal tree on track [trackId].
   */
  val maxSliceDepth: Int,

  /** A human readable name representing this track. */
  val name: String,

  /** Defines if the current track is a Track that contains `ART Method` information. */
  val isArtMethodTrack: Boolean,

  /* caches the total duration, in nanoseconds, that this track represents. */
  val totalDurNs: Long = 0,
)
