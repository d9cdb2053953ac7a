/*
 * Holds a finished install's kind, duration and prior-uninstall-failure flag.
 */
package com.android.tools.profiler.utils

import kotlin.time.Duration

data class ApkInstallOutcome(
  val kind: ApkInstallKind,
  val duration: Duration,
  val previousUninstallFailed: Boolean,
)
