package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The set of tasks to be communicated between the UI and agents.
 *
 * A [FrameTask] is a semantic goal; a [FrameTaskState] is the live execution state of a task.
 */
@Serializable
enum class FrameTask {
    // Timeline-wide zone statistics across all frames.
    @SerialName("timeline") TIMELINE,
    // Timeline-wide zone statistics for frames processed in order.
    @SerialName("timeline_sequential") TIMELINE_SEQUENTIAL,
    // Selected-frame timing from the report (totals, slices, insights).
    @SerialName("frame_timing") FRAME_TIMING,
    // Selected-frame GPU counters from the report.
    @SerialName("frame_gpu_counters") FRAME_GPU_COUNTERS,
    // Selected render-pass timing data.
    @SerialName("render_pass_timing") RENDER_PASS_TIMING,
    // Selected render-pass GPU counters from the report.
    @SerialName("render_pass_gpu_counters") RENDER_PASS_GPU_COUNTERS,
    // Screenshot of the rendered frame.
    @SerialName("screenshot") SCREENSHOT,
}
