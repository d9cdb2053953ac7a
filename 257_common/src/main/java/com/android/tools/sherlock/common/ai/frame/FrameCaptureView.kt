/*
 * Serializable snapshot bundling one capture's info, view state, per-task states and summary.
 */
package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.Serializable

@Serializable
data class FrameCaptureView(
  val capture: FrameCaptureInfo,
  val view: FrameViewState,
  val tasks: List<FrameTaskState>,
  val summary: FrameSummary,
)
