package com.android.tools.cuttlefish

import java.nio.file.Paths
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

private const val CONFIG_PREFIX = "cvd_config_"

fun loadCuttlefishConfigs(sourceCheckoutRootPath: String): List<String> {
  val configsDirPath = Paths.get(sourceCheckoutRootPath, "/etc/cvd_config")
  // Any failure while listing yields an empty list, as a missing directory does.
  return try {
    if (!configsDirPath.isDirectory()) {
      return emptyList()
    }

    configsDirPath
      .listDirectoryEntries()
      .filter { it.isRegularFile() }
      .mapNotNull {
        val fileName = it.fileName.toString()
        if (fileName.startsWith(CONFIG_PREFIX)) {
            // For example, cvd_config_phone.json yields phone; files without the prefix are
            // skipped.
            fileName.removePrefix(CONFIG_PREFIX).removeSuffix(".json")
        } else {
            null
        }
      }
  } catch (e: Exception) {
    // TODO: Log exception.
    emptyList()
  }
}
