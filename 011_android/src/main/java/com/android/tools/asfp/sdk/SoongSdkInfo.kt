package com.android.tools.asfp.sdk

import com.android.sdklib.AndroidVersion
import java.nio.file.Path

/**
 * SDK metadata for a synthesized platform: the API level, and optionally the full version string.
 */
data class SoongSdkInfo(
  val apiLevel: Int,
  val versionFull: String? = null,
  /** The file this was read from, if any. */
  val sourceFile: Path? = null,
) {
  /**
   * For example, apiLevel 34 gives android-34.
   */
  val platformDirName: String
    get() = "android-$apiLevel"

  /**
   * The codename is null, so only the API level feeds the hash.
   */
  val targetHash: String
    get() = AndroidVersion(apiLevel, null).platformHashString
}
