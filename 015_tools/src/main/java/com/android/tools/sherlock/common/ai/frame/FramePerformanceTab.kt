/*
 * Names the frame performance tabs; serialization uses the snake_case SerialName strings, not the
 * constant names.
 */
package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FramePerformanceTab {
  @SerialName("render_stages") RENDER_STAGES,
  @SerialName("frame_gpu_counters") FRAME_GPU_COUNTERS,
}
