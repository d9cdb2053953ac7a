package com.android.tools.asfp.sync

import com.android.tools.asfp.config.AsfpProjectConfig
import java.nio.file.Path

/**
 * Captures one sync; as a data class, two states are equal only if all four fields match.
 */
data class SoongSyncState(
        /** The asfp configuration fetched during the sync */
        val asfpConfig: AsfpProjectConfig,

        /** Root build artifact directory for a single Android product. */
        val androidProductOut: Path,

        /** The last modified times of the resolved Soong build files, captured during the last sync */
        val soongBuildArtifactsLastModified: SoongBuildArtifactsLastModified,

        /** The time of the last sync */
        val lastSyncTime: Long
)
