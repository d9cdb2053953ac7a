package com.android.tools.sherlock.common.perfetto.control

/** A request on a track, with the [outcome] described when it can't be carried out. */
enum class TrackRequest(internal val outcome: String) {
  /**
   * Each outcome completes a sentence reporting that the request had no effect.
   */
  PIN("nothing was pinned for it"),
  UNPIN("nothing was unpinned for it"),
  AREA("no area was selected"),
  SNAPSHOT("no Vulkan memory snapshot was selected");
}
