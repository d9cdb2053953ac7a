package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import java.io.IOException

/**
 * An implementation of [DeviceConnection] that uses ADB to communicate with a
 * physical or emulated device.
 */
class AdbDeviceConnection internal constructor(
  private val session: AdbSession,
  private val deviceId: String,
) : DeviceConnection {

  fun getDeviceId(): String {
    return deviceId
  }

  override suspend fun terminateProcess(pid: Int) {
    // Zero and negative values would make kill signal a process group or every process, so only
    // positive PIDs are allowed.
    require(pid > 0) { "Not a PID: $pid" }

    // Exit code 1 is accepted, so a kill that fails with that code, such as for a process that has
    // already exited, does not fail the call.
    AdbLibUtils.runShellCommand(
      session,
      getDeviceId(),
      "kill -TERM $pid",
      validExitCodes = setOf(0, 1)
    )
  }

  override suspend fun forceKillProcess(pid: Int) {
    require(pid > 0) { "Not a PID: $pid" }

    AdbLibUtils.runShellCommand(
      session,
      getDeviceId(),
      "kill -KILL $pid",
      validExitCodes = setOf(0, 1)
    )
  }

  override suspend fun extractExecutableFromZip(
    zipFilePath: String,
    entryPath: String,
    destinationDir: String
  ) {
    require(destinationDir.startsWith("/")) { "destinationDir must be an absolute path: $destinationDir" }
    // The chmod path is built by plain concatenation, e.g. "/data/local/tmp/" + "perfd" gives
    // "/data/local/tmp/perfd", so the trailing slash is required.
    require(destinationDir.endsWith("/")) { "destinationDir must end with '/': $destinationDir" }

    // -j drops the entry's directories so the file lands directly in destinationDir; -o overwrites
    // an existing copy without prompting.
    AdbLibUtils.runShellCommand(
      session,
      getDeviceId(),
      "unzip -o -j -d $destinationDir $zipFilePath $entryPath",
    )

    // Make the extracted entry executable.
    val entryFilename = entryPath.substringAfterLast('/')
    // Matches the -j layout: an entry "bin/arm64/perfd" was extracted as just "perfd".
    AdbLibUtils.runShellCommand(
      session,
      getDeviceId(),
      "chmod +x $destinationDir$entryFilename"
    )
  }

  override suspend fun executeBinary(binaryPath: String, expectedExitCodes: Set<Int>): String {
    return AdbLibUtils.runShellCommand(session, getDeviceId(), binaryPath, expectedExitCodes)
  }

  override suspend fun startForegroundService(action: String, extras: Map<String, String>) {
    runAmStartCommand(
      buildString {
        append("am start-foreground-service -a ")
        append(action)
        for ((key, value) in extras) {
          append(" --es ")
          append(key)
          append(" ")
          append(value)
        }
      },
      action
    )
  }

  override suspend fun queryBroadcastReceivers(
    packageName: String,
    action: String,
    userId: String,
  ): List<String> {
    val cmd = "cmd package query-receivers --components --user $userId " +
              "-a '${escapeShell(action)}' -p '${escapeShell(packageName)}'"
    // The trailing slash keeps package "com.foo" from matching components of "com.foobar".
    val packagePrefix = "$packageName/"
    return AdbLibUtils.runShellCommand(session, getDeviceId(), cmd)
      .lineSequence()
      .map { it.trim() }
      .filter { it.startsWith(packagePrefix) }
      .toList()
  }

  override suspend fun sendBroadcast(
    component: String,
    action: String,
    userId: String,
  ): BroadcastResult {
    val cmd = "am broadcast --user $userId -a '${escapeShell(action)}' -n '${escapeShell(component)}'"
    val output = AdbLibUtils.runShellCommand(session, getDeviceId(), cmd)
    // For `result=2, data="blah"` this gives code 2 and data "blah"; without a data part,
    // resultData is null.
    val match = BROADCAST_RESULT_REGEX.find(output)
      ?: throw IOException("Unexpected output for broadcast $action to $component: $output")
    return BroadcastResult(
      resultCode = match.groupValues[1].toInt(),
      resultData = match.groups[2]?.value,
    )
  }

  override suspend fun listFiles(dirPath: String): List<String> {
    // `ls -p` appends "/" to directory names, `-1` prints one entry per line.
    val output = AdbLibUtils.runShellCommand(
      session,
      getDeviceId(),
      "ls -1p '${escapeShell(dirPath)}' 2>/dev/null",
      validExitCodes = setOf(0, 1)
    )
    return output.lineSequence()
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .toList()
  }

  companion object {

    // `am broadcast` (with sync result) output looks like:
    // Broadcasting: Intent { ... }
    // Broadcast completed: result=1
    // or with data:
    // Broadcast completed: result=2, data="blah"
    private val BROADCAST_RESULT_REGEX = Regex("""result=(\d+)(?:, data="(.*)")?""")
  }
}
