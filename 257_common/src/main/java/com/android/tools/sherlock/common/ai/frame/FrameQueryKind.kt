/*
 * Names the categories of data a frame capture query can ask for.
 */
package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FrameQueryKind {
  /**
   * Each constant is serialized as its snake_case name, not the constant name.
   */
  @SerialName("device") DEVICE,
  @SerialName("frame_timing") FRAME_TIMING,
  @SerialName("render_stages") RENDER_STAGES,
  @SerialName("frame_gpu_counters") FRAME_GPU_COUNTERS,
}
