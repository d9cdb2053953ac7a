/*
 * Serializable record of one frame render stage: its duration with margin of error, plus optional
 * frame share and timeline bounds.
 */
package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so decoding still succeeds when input leaves them out.
 */
@Serializable
data class FrameRenderStageInfo(
  val number: Int,
  val type: FrameRenderStageType,
  val index: Int,
  val name: String,
  val durationMs: Double,
  val durationMarginOfErrorMs: Double,
  val percentOfFrame: Double? = null,
  val timelineStartNs: Long? = null,
  val timelineEndNs: Long? = null,
)
