/*
 * Enumerates the kinds of APK install an outcome or failure can record.
 */
package com.android.tools.profiler.utils

enum class ApkInstallKind {
  SKIPPED_UP_TO_DATE,
  FRESH,
  REINSTALL,
}
