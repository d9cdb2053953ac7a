package com.android.tools.profiler.core

/** Capture settings shared by the recording helpers. */
interface CaptureOptions {
  /** What starts a capture. */
  sealed interface StartTrigger {
    /** The user starts the capture. */
    data object Manual : StartTrigger
  }

  /** What ends a capture. */
  sealed interface EndTrigger {
    /** The capture ends after [duration]. */
    data class AfterDuration(val duration: java.time.Duration) : EndTrigger

    /** The capture ends after [frameCount] frames. */
    data class AfterFrames(val frameCount: Int) : EndTrigger

    /** The capture ends when the helper is stopped. */
    data object Manual : EndTrigger
  }
}
