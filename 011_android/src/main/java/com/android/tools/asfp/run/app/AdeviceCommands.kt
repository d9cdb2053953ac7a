package com.android.tools.asfp.run.app

import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration

/**
 * Builds the adevice commands a Soong + adevice run deploys a module with.
 */
internal object AdeviceCommands {
  // The partitions a bare adevice update deploys with.
  val DEFAULT_PARTITIONS: List<String> = listOf("system", "system_ext", "odm", "product")

  /**
   * The command that flashes the module. A bare adevice update flashes only the default partitions, so add the
   * partition the file lives on when it is not one of them.
   */
  fun updateCommand(serial: String, apkDevicePath: String?, hostHasPartition: (String) -> Boolean): String {
    val command = SoongDeployRunConfiguration.FlashCommand.ADEVICE.createCommand(serial)
    // Without a device path, only the default partitions can be named.
    val file = apkDevicePath ?: return command
    // A path such as "/" yields no partition, so the bare command is kept.
    val partition = partitionOf(file) ?: return command
    if (partition in DEFAULT_PARTITIONS) return command
    // Only name the partitions the host actually has.
    val partitions = (DEFAULT_PARTITIONS + partition).filter(hostHasPartition)
    // For /vendor/app/X.apk on a host with all five, this appends --partitions
    // system,system_ext,odm,product,vendor.
    return "$command --partitions ${partitions.joinToString(",")}"
  }

  /** The command that makes adevice track [module]. */
  fun trackCommand(module: String): String = "adevice track $module"

  /** Whether [apkDevicePath] is missing from the product's installed files, so adevice would skip it. */
  fun needsTracking(apkDevicePath: String?, installedFiles: Set<String>?): Boolean =
    apkDevicePath != null && installedFiles != null && apkDevicePath !in installedFiles

  /** The top-level partition a device file path lives on: /product/bin/... is product. */
  fun partitionOf(devicePath: String): String? =
    devicePath.removePrefix("/").substringBefore('/').ifEmpty { null }
}
