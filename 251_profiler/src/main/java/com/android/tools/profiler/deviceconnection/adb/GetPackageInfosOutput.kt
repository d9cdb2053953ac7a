/*
 * Runs a device shell command and returns its output text.
 */
package com.android.tools.profiler.deviceconnection.adb

import com.android.adblib.AdbSession

suspend fun getPackageInfosOutput(
  session: AdbSession,
  deviceId: String,
  cmd: List<String>,
): String {
  // Arguments are joined with single spaces and are not quoted.
  return AdbLibUtils.runShellCommand(session, deviceId, cmd.joinToString(" "))
}
