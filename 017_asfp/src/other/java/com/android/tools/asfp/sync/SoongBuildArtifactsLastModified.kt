package com.android.tools.asfp.sync

/**
 * Last-modified timestamps of the Soong build artifacts recorded at sync time.
 */
data class SoongBuildArtifactsLastModified(
  val moduleInfoJsonLastModified: Long,
  val javaDepsJsonLastModified: Long,
  val ccDepsJsonLastModified: Long,
)
