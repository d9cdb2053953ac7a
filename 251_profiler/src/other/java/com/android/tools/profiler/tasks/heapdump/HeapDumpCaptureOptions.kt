package com.android.tools.profiler.tasks.heapdump

import java.io.File
import java.time.Duration

/**
 * Options for taking a heap dump.
 *
 * This class is immutable. The timeout must be positive.
 */
data class HeapDumpCaptureOptions(
  val target: CaptureTarget,
  val destinationFile: File,
  val runGcBeforeDump: Boolean = false,
  val timeout: Duration = Duration.ofSeconds(DEFAULT_TIMEOUT_SEC)
) {

  init {
    // Zero and negative durations throw IllegalArgumentException at construction, including when
    // built through copy().
    require(!timeout.isNegative && !timeout.isZero) { "Timeout must be positive: ${this.timeout}" }
  }

  companion object {
    /**
     * In seconds; converted with Duration.ofSeconds when no timeout is given.
     */
    const val DEFAULT_TIMEOUT_SEC = 60L
  }
}
