// Stand-in for adblib's AdbDeviceServices extensions: shell commands and file transfer (sync send/recv).
package com.android.adblib

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun AdbDeviceServices.shellCommand(device: DeviceSelector, command: String): ShellCommand<Unit> =
  ShellCommand(this, device, command, null)

/** Emits the command's output line by line as it comes, then its exit code. */
fun AdbDeviceServices.shellAsLines(device: DeviceSelector, command: String): Flow<ShellCommandOutputElement> = flow {
  val lines = Channel<ShellCommandOutputElement>(Channel.UNLIMITED)
  val pending = arrayOf(StringBuilder(), StringBuilder())
  coroutineScope {
    val run = async {
      shell(device, command) { stream, bytes ->
        val text = pending[stream - 1].append(String(bytes))
        while (true) {
          val end = text.indexOf("\n").takeIf { it >= 0 } ?: break
          val line = text.substring(0, end)
          text.delete(0, end + 1)
          lines.trySend(if (stream == 1) ShellCommandOutputElement.StdoutLine(line) else ShellCommandOutputElement.StderrLine(line))
        }
      }.also { lines.close() }
    }
    for (line in lines) emit(line)
    emit(ShellCommandOutputElement.ExitCode(run.await()))
  }
}

suspend fun AdbDeviceServices.syncSend(device: DeviceSelector, sourcePath: Path, remoteFilePath: String, fileMode: RemoteFileMode) =
  push(device, Files.readAllBytes(sourcePath), remoteFilePath)

suspend fun AdbDeviceServices.syncRecv(device: DeviceSelector, remoteFilePath: String, destinationPath: Path) {
  Files.write(destinationPath, pull(device, remoteFilePath))
}
