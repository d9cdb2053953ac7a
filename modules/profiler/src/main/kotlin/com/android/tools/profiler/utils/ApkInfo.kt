package com.android.tools.profiler.utils

import java.nio.file.Path

/** An APK on the host to install on the device through [deviceDir], with the permissions to grant it. */
data class ApkInfo(
  val packageName: String,
  val deviceDir: String,
  val fileOnHostPath: Path,
  val pmPermissions: List<String> = emptyList(),
  val appopsPermissions: List<String> = emptyList(),
) {
  val fileName: String
    get() = fileOnHostPath.fileName.toString()

  val fileOnDevicePath: String
    get() = "${deviceDir.trimEnd('/')}/$fileName"
}
