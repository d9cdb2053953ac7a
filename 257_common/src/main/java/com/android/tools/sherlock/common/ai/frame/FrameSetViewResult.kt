/*
 * Serializable result that bundles the capture info and resulting view state with lists of change
 * and warning strings.
 */
package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.Serializable

@Serializable
public data class FrameSetViewResult(
  val capture: FrameCaptureInfo,
  val changes: List<String>,
  val warnings: List<String>,
  val view: FrameViewState,
)
