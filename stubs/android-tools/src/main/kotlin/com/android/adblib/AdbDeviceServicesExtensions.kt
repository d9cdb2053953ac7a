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

/** Restarts the device's adbd as root and waits until it answers again (at once on the device stand-in). */
suspend fun AdbDeviceServices.rootAndWait(device: DeviceSelector): RootResult =
  if (shellAsText(device, "id -u").stdout.trim() == "0") RootResult(false, "adbd is already running as root")
  else root(device).let { RootResult(it.startsWith("restarting"), it) }

/** Pushes [sourcePath] as [remoteFilePath] with [fileMode], its modification time set to [lastModified] when given. */
suspend fun AdbDeviceServices.syncSend(device: DeviceSelector, sourcePath: Path, remoteFilePath: String, fileMode: RemoteFileMode,
                                       lastModified: java.nio.file.attribute.FileTime?) {
  syncSend(device, sourcePath, remoteFilePath, fileMode)
  shellAsText(device, "chmod ${Integer.toOctalString(fileMode.modeBits and 0x1ff)} '$remoteFilePath'")
  if (lastModified != null) shellAsText(device, "touch -d @${lastModified.toMillis() / 1000} '$remoteFilePath'")
}

/** The mode, size and modification time of [remoteFilePath]; a missing file has mode 0. */
suspend fun AdbDeviceServices.syncStat(device: DeviceSelector, remoteFilePath: String): FileStat {
  val words = shellAsText(device, "stat -c '%f %s %Y' '$remoteFilePath' 2>/dev/null").stdout.trim().split(" ")
  val mode = words.getOrNull(0)?.toIntOrNull(16) ?: 0
  return FileStat(RemoteFileMode(mode), words.getOrNull(1)?.toLongOrNull() ?: 0,
    java.nio.file.attribute.FileTime.fromMillis((words.getOrNull(2)?.toLongOrNull() ?: 0) * 1000))
}
