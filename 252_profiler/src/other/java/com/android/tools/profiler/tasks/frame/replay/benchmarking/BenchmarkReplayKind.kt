/*
 * Defines six fixed benchmark setups for GFXR frame replay, each pairing a display name and short
 * name with replay app options (iteration count, counter sets, debug-group combining, profileAll)
 * and optional replay tasks. Every kind passes its parent a result lambda that pulls a Perfetto
 * trace from one fixed device path into the local output directory. The local file name is derived
 * from the host capture and the kind's short name. The companion exposes the kinds as a list for
 * callers to iterate.
 */
package com.android.tools.profiler.tasks.frame.replay.benchmarking

import com.android.tools.profiler.tasks.frame.replay.FrameReplayFiles
import com.android.tools.profiler.tasks.frame.replay.GfxrReplayKind
import com.android.tools.profiler.tasks.frame.replay.GfxrReplayOptions
import com.android.tools.profiler.tasks.frame.replay.ReplayDevice
import com.android.tools.profiler.tasks.frame.replay.ReplayTask
import java.io.File

/**
 * The private constructor limits subclasses to the nested objects. The result lambda captures
 * shortName as the result suffix, so BenchmarkFrameTiming asks FrameReplayFiles for a name built
 * from the capture and "frame_timing".
 */
sealed class BenchmarkReplayKind private constructor(
  displayName: String,
  shortName: String,
  replayAppOptions: GfxrReplayOptions.ReplayAppOptions,
  tasks: List<ReplayTask> = emptyList(),
) : GfxrReplayKind.Benchmark(displayName, shortName, replayAppOptions, tasks,
                             { localOutputDir, device, hostCapture ->
                              retrievePerfettoTrace(localOutputDir, hostCapture.toFile(), shortName, device)
                            }) {

  // Benchmark timeline runs a series of micro-iterations of the FrameReplay.
  object BenchmarkTimeline : BenchmarkReplayKind(
    displayName = "Benchmark timeline",
    shortName = "timeline",
    replayAppOptions = GfxrReplayOptions.ReplayAppOptions(
      iterations = 5,
    ),
    tasks = listOf(ReplayTask.DebugMarkerLayer()))

  // A sequential version of Benchmark timeline.
  object BenchmarkTimelineSequential : BenchmarkReplayKind(
    displayName = "Benchmark timeline sequential",
    shortName = "timeline_sequential",
    replayAppOptions = GfxrReplayOptions.ReplayAppOptions(
      iterations = 5,
      combineDebugGroups = true,
    ),
    tasks = listOf(ReplayTask.DebugMarkerLayer()))

  // Runs 100 iterations with no replay tasks, so tasks falls back to the empty default, and it
  // sets neither combineDebugGroups nor counterSets, unlike the render pass variants.
  object BenchmarkFrameTiming : BenchmarkReplayKind(
    displayName = "Benchmark frame timing",
    shortName = "frame_timing",
    replayAppOptions = GfxrReplayOptions.ReplayAppOptions(
      iterations = 100,
    ))

  // Benchmark RenderPass timing runs 100 microbenchmark iterations for every draw call.
  object BenchmarkRenderPassTiming : BenchmarkReplayKind(
    displayName = "Benchmark render pass timing",
    shortName = "render_pass_timing",
    replayAppOptions = GfxrReplayOptions.ReplayAppOptions(
      iterations = 100,
      combineDebugGroups = true,
    ),
    tasks = listOf(ReplayTask.DebugMarkerLayer()))

  // Benchmark FrameGpuCounters runs the frame for each of 10 sets of GPU counters.
  object BenchmarkFrameGpuCounters : BenchmarkReplayKind(
    displayName = "Benchmark frame GPU counters",
    shortName = "frame_counters",
    replayAppOptions = GfxrReplayOptions.ReplayAppOptions(
      profileAll = false,
      iterations = 20,
      counterSets = 10,
    ),
  )

  // Benchmark RenderPassGpuCounters runs 10 microbenchmark iterations for every draw call for
  // each of 2 sets of GPU counters.
  object BenchmarkRenderPassGpuCounters : BenchmarkReplayKind(
    displayName = "Benchmark render pass GPU counters",
    shortName = "render_pass_counters",
    replayAppOptions = GfxrReplayOptions.ReplayAppOptions(
      profileAll = false,
      iterations = 10,
      combineDebugGroups = true,
      counterSets = 2,
    ),
    tasks = listOf(ReplayTask.DebugMarkerLayer()),
  )

  companion object {
    // All six kinds pull their result from this single device path.
    const val TRACE_FILE_PATH_ON_DEVICE = "/data/misc/perfetto-traces/sherlock.perfetto"

    // Resolves the local target File first, then pulls the device trace into it inside also, so
    // the returned value is that File.
    private suspend fun retrievePerfettoTrace(
      localOutputDir: File,
      capture: File,
      perfettoResultSuffix: String,
      device: ReplayDevice,
    ) = localOutputDir.resolve(FrameReplayFiles.benchmarkResultFileName(capture, perfettoResultSuffix)).also {
      device.connection.pullFile(BenchmarkReplayKind.TRACE_FILE_PATH_ON_DEVICE, it.toPath())
    }

    // The getter builds a new list on each access, and its order differs from declaration order:
    // frame GPU counters comes before render pass timing.
    val benchmarkReplays: List<BenchmarkReplayKind>
      get() = listOf(BenchmarkTimeline, BenchmarkTimelineSequential, BenchmarkFrameTiming, BenchmarkFrameGpuCounters, BenchmarkRenderPassTiming, BenchmarkRenderPassGpuCounters)
  }
}
