package com.android.tools.asfp.sdk

import java.nio.file.Path

/**
 * A platform directory inside a synthesized SDK root, together with the SDK info it describes.
 */
data class SynthesizedPlatform(
  val sdkRoot: Path,
  val platformDir: Path,
  val sdkInfo: SoongSdkInfo,
)
