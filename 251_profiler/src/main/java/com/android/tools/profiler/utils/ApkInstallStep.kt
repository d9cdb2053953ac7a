/*
 * Names the install stages at which ApkInstallException can report failure.
 */
package com.android.tools.profiler.utils

enum class ApkInstallStep {
  QUERY_PACKAGE,
  HASH_CHECK,
  PUSH,
  PM_INSTALL,
  GRANT_APPOPS,
  GRANT_PM_PERMISSIONS,
}
