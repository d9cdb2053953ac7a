package com.android.tools.profiler.tasks.nativeallocations

/**
 * Shared trace configuration constants for heapprofd captures.
 *
 * The trace duration is `MAX_DURATION_SECONDS` plus `GRACE_PERIOD_MS`.
 */
internal object HeapprofdTraceConfig {
  const val MAX_DURATION_SECONDS = 180
  const val GRACE_PERIOD_MS = 10_000
  /**
   * 180 s is 180_000 ms; adding the 10_000 ms grace gives 190_000 ms.
   */
  const val DURATION_MS = (MAX_DURATION_SECONDS * 1_000) + GRACE_PERIOD_MS
}
