/*
 * Snapshot saved after a successful sync; its config is compared with a new one to decide whether
 * a new sync is needed.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.config.AsfpProjectConfig
import java.nio.file.Path

data class SoongSyncState(
  val asfpConfig: AsfpProjectConfig,
  val androidProductOut: Path,
  val soongBuildArtifactsLastModified: SoongBuildArtifactsLastModified,
  /**
   * Epoch time in milliseconds (UTC).
   */
  val lastSyncTime: Long,
)
