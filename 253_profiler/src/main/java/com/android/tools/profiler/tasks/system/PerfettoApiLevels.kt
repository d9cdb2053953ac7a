package com.android.tools.profiler.tasks.system

/**
 * Named API levels, so Perfetto version checks share one threshold.
 */
internal object PerfettoApiLevels {
  /** API level 33 (Android 13). */
  const val BACKGROUND_WAIT = 33
}
