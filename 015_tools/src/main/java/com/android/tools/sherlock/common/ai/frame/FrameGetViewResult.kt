/*
 * Serializable result grouping the frame capture list, a capture string, view state, task states
 * and a summary.
 */
package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.Serializable

@Serializable
data class FrameGetViewResult(
    val captures: List<FrameCaptureInfo>,
    val capture: String,
    val view: FrameViewState,
    val tasks: List<FrameTaskState>,
    val summary: FrameSummary,
)
