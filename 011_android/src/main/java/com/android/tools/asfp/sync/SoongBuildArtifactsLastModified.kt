package com.android.tools.asfp.sync

import kotlinx.serialization.Serializable

/**
 * Cached last modification times of the Soong build artifacts.
 */
@Serializable
data class SoongBuildArtifactsLastModified(
  val moduleInfoJsonLastModified: Long,
  val javaDepsJsonLastModified: Long,
  val ccDepsJsonLastModified: Long,
)
