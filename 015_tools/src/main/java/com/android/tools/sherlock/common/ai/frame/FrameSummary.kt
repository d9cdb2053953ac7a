package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.Serializable

/**
 * Per-frame GPU performance summary.
 *
 * @property frameActiveMs Duration in milliseconds that the GPU was active during the frame.
 * @property frameIdleMs Duration in milliseconds the GPU spent idle during the frame.
 * @property frameTotalMs Total duration in milliseconds of the frame.
 * @property frameMarginOfErrorMs Margin of error in milliseconds for the frame durations.
 * @property renderStageCount Total number of render stages in the capture.
 * @property slowestRenderStages The slowest render stages.
 * @property gpuCounterCount Total number of GPU counters in the capture.
 * @property deviceModel Device model name, or null if unavailable.
 * @property requiredDevice Required device, or null when omitted.
 */
@Serializable
data class FrameSummary(
    val frameActiveMs: Double?,
    val frameIdleMs: Double?,
    val frameTotalMs: Double?,
    val frameMarginOfErrorMs: Double?,
    val renderStageCount: Int,
    val slowestRenderStages: List<FrameRenderStageInfo>,
    val gpuCounterCount: Int,
    val deviceModel: String?,
    val requiredDevice: String?,
)
