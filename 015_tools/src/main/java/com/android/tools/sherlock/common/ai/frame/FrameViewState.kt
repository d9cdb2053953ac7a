/*
 * Holds a serializable snapshot of a frame view: the selected and offered tabs, the timeline mode
 * and load flag, optional nanosecond ranges and optional selections.
 */
package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.Serializable

/**
 * Every nullable field defaults to null, so a caller can omit any range or selection it does not
 * have.
 */
@Serializable
data class FrameViewState(
  val tab: FrameTab,
  val performanceTab: FramePerformanceTab,
  val availableTabs: List<FrameTab>,
  val timelineMode: FrameTimelineMode,
  val timelineLoaded: Boolean,
  val visibleStartNs: Long? = null,
  val visibleEndNs: Long? = null,
  val traceStartNs: Long? = null,
  val traceEndNs: Long? = null,
  val selectedRenderStage: FrameRenderStageInfo? = null,
  val selectedCounter: String? = null,
)
