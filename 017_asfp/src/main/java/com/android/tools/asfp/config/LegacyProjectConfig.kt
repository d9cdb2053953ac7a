package com.android.tools.asfp.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A class representing a legacy project configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LegacyProjectConfig(
  val repoRoot: String,
  val modulePaths: List<String>,
  val lunchTarget: String?,
  val nativeConfig: NativeConfig?,
  val syncConfig: SyncConfig?
)
