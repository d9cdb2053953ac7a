/*
 * Reports a failed APK install with its step, kind, timing and pm error code; the message appends
 * ": code" only when a code exists.
 */
package com.android.tools.profiler.utils

import kotlin.time.Duration

class ApkInstallException(
  val apkInfo: ApkInfo,
  val step: ApkInstallStep,
  val kind: ApkInstallKind?,
  val previousUninstallFailed: Boolean,
  val duration: Duration,
  val pmInstallErrorCode: String?,
  cause: Throwable,
) :
  Exception(
    "${apkInfo.fileName} installation failed at $step${pmInstallErrorCode?.let { ": $it" } ?: ""}",
    cause,
  )
