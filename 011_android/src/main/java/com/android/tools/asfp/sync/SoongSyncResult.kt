/*
 * Carries a finished Soong sync's outcome, and toState keeps only the config, product-out path,
 * artifact timestamps and mode, dropping module info, project model and build status.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.soong.MergedModuleInfo
import com.android.tools.asfp.soong.SoongIdeaProject
import java.nio.file.Path

data class SoongSyncResult(
  val asfpConfig: AsfpProjectConfig,
  val androidProductOut: Path,
  val moduleInfo: MergedModuleInfo<*>?,
  val projectModel: SoongIdeaProject?,
  val buildStatus: BuildStatus,
  val mode: SyncMode = SyncMode.LEGACY,
  val soongBuildArtifactsLastModified: SoongBuildArtifactsLastModified,
) {
  /**
   * Stamps lastSyncTime with now, which defaults to the current wall-clock milliseconds.
   */
  fun toState(now: Long = System.currentTimeMillis()): SoongSyncState =
      SoongSyncState(asfpConfig, androidProductOut, soongBuildArtifactsLastModified, now, mode)
}
