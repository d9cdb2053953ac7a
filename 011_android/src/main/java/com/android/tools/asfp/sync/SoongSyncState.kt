/*
 * Persistable snapshot of a finished sync, produced by SoongSyncResult.toState.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.soong.PathSerializer
import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * Path needs PathSerializer, and because mode has a default, decoding input that lacks it yields
 * LEGACY.
 */
@Serializable
data class SoongSyncState(
  val asfpConfig: AsfpProjectConfig,
  @Serializable(with = PathSerializer::class) val androidProductOut: Path,
  val soongBuildArtifactsLastModified: SoongBuildArtifactsLastModified,
  val lastSyncTime: Long,
  val mode: SyncMode = SyncMode.LEGACY,
)
