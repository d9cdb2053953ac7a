package com.android.tools.asfp.sync

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.soong.MergedModuleInfo
import java.nio.file.Path

/**
 * Stores the results of the last Soong sync.
 */
data class SoongSyncResult(
        /** The previous asfp configuration fetched during soong sync */
        val asfpConfig: AsfpProjectConfig,

        /** Root build artifact directory for a single Android product. */
        val androidProductOut: Path,

        /** The current values of the merged Soong module information. */
        val moduleInfo: MergedModuleInfo<*>,

        /** Status of the build execution. */
        val buildStatus: BuildStatus
)
