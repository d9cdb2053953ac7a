/*
 * Bundles what one GFXR replay run needs: the host capture path, replay-app settings, a task list,
 * a hook that fetches the Perfetto trace from the device, and timeouts for app exit and cleanup.
 * The companion's forKind derives these from a GfxrReplayKind, so callers pass only the capture
 * and kind, and includesBenchmark then reports whether benchmark tasks ended up in the list.
 */
package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.tasks.frame.replay.benchmarking.BenchmarkReplayKind
import com.android.tools.profiler.tasks.frame.replay.benchmarking.BenchmarkTask
import java.io.File
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Replay options contain all dependencies and parameters needed to run a GFXR replay run.
 */
data class GfxrReplayOptions(
  val hostCapture: Path,
  val replayAppOptions: ReplayAppOptions,
  val frameScreenshot: Boolean = false,
  val tasks: List<ReplayTask> = emptyList(),
  val retrieveTraceHook: suspend (resultsDirOnHost: File, replayDevice: ReplayDevice, devicePerfettoTracePath: Path) -> File,
  /** The timeout for waiting for the replay app to exit. */
  val replayExitTimeout: Duration = DEFAULT_REPLAY_EXIT_TIMEOUT,
  val cleanupTimeout: Duration = Duration.INFINITE,
) {
  /**
   * False for an empty task list, as any finds no match.
   */
  fun includesBenchmark() = tasks.any { it is BenchmarkTask }

  /** Options for the GFXR replay app. */
  data class ReplayAppOptions(
    val frameWarmUp: Boolean = true,

    val frameRepeats: Int = 0,

    val extraParameters: String = "",

    val renderPassBarrier: Boolean = false,

    val firstFrameWaitMs: Int = 1000,

    val offscreen: Boolean = true,

    val sleepAroundGpuFrameMs: Int = 0,
  )


  companion object {
    val DEFAULT_REPLAY_EXIT_TIMEOUT = 30.seconds

    /**
     * frameScreenshot is true only for the FrameScreenshot kind, while the replay-app options and
     * trace hook are copied straight from the kind.
     */
    fun forKind(
      hostCapture: Path,
      replayKind: GfxrReplayKind,
      validate: Boolean = false,
      /** The timeout for waiting for the replay app to exit. */
      replayExitTimeout: Duration = DEFAULT_REPLAY_EXIT_TIMEOUT,
      cleanupTimeout: Duration = Duration.INFINITE,
    ) = GfxrReplayOptions(
      hostCapture,
      replayAppOptions = replayKind.replayAppOptions,
      frameScreenshot = replayKind == GfxrReplayKind.FrameScreenshot,
      tasks = buildList {
        // Tasks are ordered as benchmark tasks, then the kind's own tasks, then validation; for
        // example, a benchmark kind with validate = true yields its benchmark tasks first and a
        // ValidationLayer last.
        if (replayKind is BenchmarkReplayKind) {
          addAll(BenchmarkTask.getTasksForReplayKind(replayKind))
        }
        addAll(replayKind.tasks)
        if (validate) {
          add(ReplayTask.ValidationLayer())
        }
      },
      replayKind.retrieveTraceHook,
      replayExitTimeout,
      cleanupTimeout,
    )
  }
}
