/*
 * Every field of this view change defaults to null except fitSelection, which defaults to false,
 * so callers name only the settings they pass.
 */
package com.android.tools.sherlock.common.ai.frame

public data class FrameViewChange(
  val tab: FrameTab? = null,
  val performanceTab: FramePerformanceTab? = null,
  val renderStage: Int? = null,
  val counter: String? = null,
  val visibleStartNs: Long? = null,
  val visibleEndNs: Long? = null,
  val fitSelection: Boolean = false,
)
