package com.android.tools.profiler.deviceconnection.adb

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.RemoteFileMode
import com.android.adblib.shellCommand
import com.android.adblib.syncRecv
import com.android.adblib.syncSend
import com.android.adblib.utils.ByteArrayShellCollector
import kotlinx.coroutines.flow.first
import java.nio.file.Path

/**
 * Utility functions that run through the ADB library.
 */
object AdbLibUtils {

  /**
   * A throwable raised by [AdbLibUtils.runShellCommandByteArray] when an ADB shell command fails
   * with an exit code not matching the list of expected exit codes.
   */
  class ShellCommandFailedException(
    val command: String,
    val exitCode: Int,
    val stdout: String,
    val stderr: String
  ) : Exception("adb shell command failed: $command\n${stdout}\n$stderr")

  /**
   * Runs an ADB command on the device of given [deviceId].
   *
   * @param expectedExitCodes the list of expected exit codes. By default, only [0] (i.e. success
   * exit code) is allowed; if the command returns any other exit code than what is specified in
   * this set, the suspending function raises [ShellCommandFailedException]. This can be
   * overridden to allow certain commands to succeed even when they return a nonzero exit code.
   *
   * @return the result of the adb command, as a [String].
   *
   * @throws ShellCommandFailedException the command returns an exit code not in the set of
   * [expectedExitCodes].
   */
  suspend fun runShellCommand(
    session: AdbSession,
    deviceId: String,
    command: String,
    expectedExitCodes: Set<Int> = setOf(0)
  ): String =
    runShellCommandByteArray(session, deviceId, command, expectedExitCodes).toString(Charsets.UTF_8)

  /**
   * Runs an ADB command on the device of given [deviceId].
   *
   * @param expectedExitCodes the list of expected exit codes. By default, only [0] (i.e. success
   * exit code) is allowed; if the command returns any other exit code than what is specified in
   * this set, the suspending function raises [ShellCommandFailedException]. This can be
   * overridden to allow certain commands to succeed even when they return a nonzero exit code.
   *
   * @return the result of the adb command, as a [ByteArray].
   *
   * @throws ShellCommandFailedException the command returns an exit code not in the set of
   * [expectedExitCodes].
   */
  suspend fun runShellCommandByteArray(
    session: AdbSession,
    deviceId: String,
    command: String,
    expectedExitCodes: Set<Int> = setOf(0)
  ): ByteArray =
    runShellCommandForResult(session, deviceId, command).let {
      /**
       * Stdout is decoded and trimmed only for the exception message; the success path returns it
       * unchanged.
       */
      if (it.exitCode !in expectedExitCodes) throw ShellCommandFailedException(
        command = command,
        exitCode = it.exitCode,
        stdout = it.stdout.toString(Charsets.UTF_8).trim(),
        stderr = it.stderr
      )
      /**
       * Raw bytes, neither decoded nor trimmed, so callers get exactly what the command wrote.
       */
      it.stdout
    }

  /**
   * Runs an ADB command on the device of given [deviceId].
   *
   * @return the result of the adb command, as a [ByteArrayShellCollector.CommandResult].
   */
  suspend fun runShellCommandForResult(
    session: AdbSession,
    deviceId: String,
    command: String
  ): ByteArrayShellCollector.CommandResult =
    session.deviceServices.shellCommand(DeviceSelector.fromSerialNumber(deviceId), command)
      .withCollector(ByteArrayShellCollector())
      .execute()
      .first()

  suspend fun sendFile(session: AdbSession, deviceId: String, sourcePath: Path, remoteFilePath: String) {
    session.deviceServices.syncSend(
      DeviceSelector.fromSerialNumber(deviceId),
      sourcePath,
      remoteFilePath,
      RemoteFileMode.DEFAULT
    )
  }

  suspend fun receiveFile(session: AdbSession, deviceId: String, remoteFilePath: String, destinationPath: Path) {
    session.deviceServices.syncRecv(DeviceSelector.fromSerialNumber(deviceId), remoteFilePath, destinationPath)
  }

  suspend fun deleteFile(session: AdbSession, deviceId: String, filePath: String, ignoreErrors: Boolean = true) {
    // -f makes rm exit 0 when the file is already missing. The path is single-quoted after
    // escaping, so a'b becomes 'a'\''b' and spaces or $ reach rm literally. When ignoreErrors is
    // false, the empty flag only leaves an extra space.
    val command = "rm ${if (ignoreErrors) "-f" else ""} '${escapeShell(filePath)}'"
    // Only exit code 0 is accepted here. With ignoreErrors false a missing file raises
    // ShellCommandFailedException, as does any other rm failure even with -f.
    runShellCommand(session, deviceId, command)
  }

  /** Escapes single quotes so [str] can be placed inside a single-quoted shell argument. */
  fun escapeShell(str: String): String = str.replace("'", "'\\''")
}
