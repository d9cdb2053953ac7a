// Stand-in for adblib's AdbDeviceServices.shellAsText extension: runs a command and returns its whole output.
package com.android.adblib

suspend fun AdbDeviceServices.shellAsText(device: DeviceSelector, command: String): ShellCommandOutput {
  val stdout = java.io.ByteArrayOutputStream()
  val stderr = java.io.ByteArrayOutputStream()
  val exitCode = shell(device, command) { stream, bytes -> (if (stream == 1) stdout else stderr).write(bytes) }
  return ShellCommandOutput(stdout.toString(Charsets.UTF_8), stderr.toString(Charsets.UTF_8), exitCode)
}
