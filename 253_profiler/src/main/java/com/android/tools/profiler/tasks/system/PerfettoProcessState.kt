package com.android.tools.profiler.tasks.system

/**
 * The Perfetto background trace process state for an Android process.
 */
sealed interface PerfettoProcessState {
  /**
   * The background trace is not active for the process.
   */
  data object NotRunning : PerfettoProcessState

  /**
   * Background trace preparation is running and the process id has not been
   * confirmed yet.
   */
  data object Starting : PerfettoProcessState

  /**
   * Background trace preparation has been confirmed for the process.
   */
  data class Running(
    val pid: Int,
  ) : PerfettoProcessState
}
