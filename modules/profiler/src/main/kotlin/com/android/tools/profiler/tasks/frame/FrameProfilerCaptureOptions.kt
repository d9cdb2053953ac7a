package com.android.tools.profiler.tasks.frame

import com.android.tools.profiler.core.CaptureOptions
import com.android.tools.profiler.core.LaunchTarget

/** A GFXR frame capture of [launchTarget]: when it starts and ends, and the output's name. */
data class FrameProfilerCaptureOptions(
  val launchTarget: LaunchTarget,
  val startTrigger: CaptureOptions.StartTrigger,
  val endTrigger: CaptureOptions.EndTrigger,
  val outputFilePrefix: String,
) : CaptureOptions
