package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.tasks.frame.replay.benchmarking.BenchmarkReplayKind

/**
 * A kind of task to perform the GFXR tests.
 */
enum class TaskKind(val displayName: String) {
  TIMELINE("Timeline"),
  TIMELINE_SEQUENTIAL("Timeline Sequential"),
  FRAME_TIMING("Frame Timing"),
  FRAME_GPU_COUNTERS("Frame GPU Counters"),
  RENDER_PASS_TIMING("Render Pass Timing"),
  RENDER_PASS_GPU_COUNTERS("Render Pass GPU Counters"),
  SCREENSHOT("Screenshot"),
  EXPORT_RENDER_DOC("Export to RenderDoc"),
  ;

  /** The replay kind corresponding to this task kind. */
  val replayKind: GfxrReplayKind
    get() = when (this) {
      TIMELINE -> BenchmarkReplayKind.BenchmarkTimeline
      TIMELINE_SEQUENTIAL -> BenchmarkReplayKind.BenchmarkTimelineSequential
      FRAME_TIMING -> BenchmarkReplayKind.BenchmarkFrameTiming
      FRAME_GPU_COUNTERS -> BenchmarkReplayKind.BenchmarkFrameGpuCounters
      RENDER_PASS_TIMING -> BenchmarkReplayKind.BenchmarkRenderPassTiming
      RENDER_PASS_GPU_COUNTERS -> BenchmarkReplayKind.BenchmarkRenderPassGpuCounters
      // SCREENSHOT and EXPORT_RENDER_DOC map to a plain GfxrReplayKind, so benchmarkReplayKind is
      // null for them.
      SCREENSHOT -> GfxrReplayKind.FrameScreenshot
      EXPORT_RENDER_DOC -> GfxrReplayKind.RenderDoc
    }

  /** The benchmark kind corresponding to this task kind, if any. */
  val benchmarkReplayKind: BenchmarkReplayKind?
    get() = replayKind as? BenchmarkReplayKind
}
