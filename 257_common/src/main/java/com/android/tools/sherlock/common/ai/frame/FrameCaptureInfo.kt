/*
 * Bundles one frame capture's id, path, name, default-target flag and tab placement as a
 * serializable value.
 */
package com.android.tools.sherlock.common.ai.frame

import com.android.tools.sherlock.common.ai.TabPlacement
import kotlinx.serialization.Serializable

/**
 * The kotlinx plugin generates the serializer, so TabPlacement needs a serializer too.
 */
@Serializable
data class FrameCaptureInfo(
  val captureId: String,
  val path: String,
  val name: String,
  val isDefaultTarget: Boolean,
  val tabPlacement: TabPlacement
)
