package com.android.tools.asfp.debug.dap.soong

/**
 * An installed gtest binary found in the installed-files list.
 *
 * @param rawPath the Soong fake path.
 * @param devicePath the device installed path
 * @param fileName the installed filename.
 */
data class InstalledTestBinary(
  val rawPath: String,
  val devicePath: String?,
  val fileName: String
)
