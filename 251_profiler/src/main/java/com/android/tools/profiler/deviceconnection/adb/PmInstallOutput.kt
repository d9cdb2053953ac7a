package com.android.tools.profiler.deviceconnection.adb

/**
 * Helpers to parse the stdout of `pm install`.
 */
internal object PmInstallOutput {

  /**
   * Returns only the INSTALL_ name and drops any numeric code, so "Failure [-1: INSTALL_X]" gives
   * "INSTALL_X". Returns null when nothing matches.
   */
  fun errorCode(output: String): String? = FAILURE_REGEX.find(output)?.groupValues?.get(1)

  /**
   * Matches something like one of the following (but not anchored to line ends or anything)
   *   Failure [-1: INSTALL_PARSE_FAILED_NO_CERTIFICATES]
   *   Failure [INSTALL_PARSE_FAILED_NO_CERTIFICATES]
   */
  private val FAILURE_REGEX = "Failure\\s*\\[(?:-?\\d+:\\s*)?(INSTALL_[A-Z_]+)".toRegex()
}
