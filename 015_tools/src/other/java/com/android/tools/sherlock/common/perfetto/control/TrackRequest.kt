package com.android.tools.sherlock.common.perfetto.control

/** Request to target a track (or time range) for a given action. */
enum class TrackRequest(internal val outcome: String) {
  /** The action to pin the track to the top of the view. */
  PIN("nothing was pinned for it"),

  /** The action to unpin the track from the top of the view. */
  UNPIN("nothing was unpinned for it"),

  /** The action to select an area for the track. */
  AREA("no area was selected"),
}
