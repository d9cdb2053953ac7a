package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so decoding tolerates their absence; all other fields are
 * required.
 */
@Serializable
data class FrameRenderStageInfo(
  val type: FrameRenderStageType,
  val index: Int,
  val name: String,
  val durationMs: Double,
  val durationMarginOfErrorMs: Double,
  /** Optional percent of frame timeline the stage represents (may be omitted). */
  val percentOfFrame: Double? = null,
  /** Timeline start in nanoseconds. */
  val timelineStartNs: Long? = null,
  /** Timeline end in nanoseconds. */
  val timelineEndNs: Long? = null,
)
