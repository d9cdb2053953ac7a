package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.ShellCommandOutputElement
import com.android.adblib.shellAsLines
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import java.io.IOException
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import perfetto.protos.TracingServiceStateOuterClass.TracingServiceState

/**
 * [DeviceConnection] that runs its queries and commands on a device through ADB.
 */
class AdbDeviceConnection (
  /** The device id this connection talks to, e.g. an ADB serial number. */
  override val deviceId: String,
  private val session: AdbSession,
) : DeviceConnection {

  override suspend fun getProfileableOrDebuggablePids(): Set<Int> {
    val appProcessLists = session.deviceServices.trackApp(
      device = DeviceSelector.fromSerialNumber(deviceId)
    )
    // Only the first list sent by track-app is needed.
    val appProcesses = withTimeoutOrNull(TRACK_APP_TIMEOUT) {
      appProcessLists.first()
    } ?: throw IOException("adbd on device '$deviceId' sent no list of app processes (track-app) " +
                           "within $TRACK_APP_TIMEOUT.")
    // Several entries with the same pid collapse into one.
    return appProcesses.filter { it.debuggable || it.profileable }.map { it.pid }.toSet()
  }

  override suspend fun getFileSize(filePath: String): Long? {
    val escapedPath = escapeShell(filePath)
    val output = AdbLibUtils.runShellCommand(
      session,
      deviceId,
      // Note: stat fails with error if a file doesn't exist i.e. returns nonzero exit code
      "stat -c %s '$escapedPath' 2>/dev/null",
      // stat returns 1 if the file doesn't exist; the output is then empty
      validReturnCodes = setOf(0, 1)
    )
    // Empty output from a missing file yields null instead of a size.
    return output.trim().toLongOrNull()
  }

  override suspend fun readFileTail(
    filePath: String,
    byteCount: Int,
  ): ByteArray {
    // Zero or negative counts are rejected before any shell command runs.
    require(byteCount > 0) { "byteCount must be positive: $byteCount" }
    val escapedPath = escapeShell(filePath)
    // A missing file exits with 1 and prints nothing, so this returns an empty array rather than
    // throwing.
    val output = AdbLibUtils.runShellCommandByteArray(
      session,
      deviceId,
      command = "tail -c $byteCount '$escapedPath' 2>/dev/null",
      validReturnCodes = setOf(0, 1),
    )
    return output
  }

  /**
   * A null or blank additionalArgs is dropped so no empty word is joined in; otherwise it goes in
   * unquoted, so several options stay separate shell words.
   */
  override suspend fun startArtTrace(packageName: String, traceFilePath: String, additionalArgs: String?) {
    val command = listOfNotNull(
      "am profile start",
      additionalArgs?.takeIf { it.isNotBlank() },
      "'${escapeShell(packageName)}'",
      "'${escapeShell(traceFilePath)}'",
    ).joinToString(" ")
    try {
      AdbLibUtils.runShellCommand(session, deviceId, command)
    } catch (e: AdbLibUtils.ShellCommandFailedException) {
      // Only a "not debuggable" message in stdout or stderr becomes
      // ProcessNotProfileableException; any other failure is rethrown unchanged.
      val notDebuggable = listOf(e.stdout, e.stderr).any {
        it.contains("not debuggable", ignoreCase = true)
      }
      if (notDebuggable) {
        throw ProcessNotProfileableException(packageName, e)
      } else {
        throw e
      }
    }
  }

  override suspend fun stopArtTrace(packageName: String) {
    AdbLibUtils.runShellCommand(session, deviceId, "am profile stop '${escapeShell(packageName)}'")
  }

  override suspend fun getPackageUid(packageName: String, userId: String): Int {
    val regex = "package:$packageName uid:(\\d+)".toRegex()
    val packageManagerOutput = AdbLibUtils.runShellCommand(session, deviceId, "pm list packages -U --user $userId")

    // Each line looks like "package:com.android.vending uid:10065"; the uid is extracted with the regex.
    val uidList = packageManagerOutput.split("\n").mapNotNull {
      regex.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull()
    }
    // No matching line gives IllegalArgumentException; more than one gives IllegalStateException.
    if (uidList.isEmpty()) throw IllegalArgumentException("package $packageName was not found on device $deviceId")
    if (uidList.size > 1) error("package $packageName was found more than once on device $deviceId")
    return uidList.first()
  }

  override fun streamLogcat(uid: Int): Flow<String> = flow {
    // Runs logcat only when the flow is collected; stderr lines are dropped.
    session.deviceServices
      .shellAsLines(DeviceSelector.fromSerialNumber(deviceId), "logcat --uid $uid")
      .collect { if (it is ShellCommandOutputElement.StdoutLine) emit(it.contents) }
  }

  override suspend fun queryPerfettoState(): TracingServiceState {
    val rawProto = AdbLibUtils.runShellCommandByteArray(
      session, deviceId, "perfetto --query-raw")
    // A malformed reply makes parseFrom throw.
    return TracingServiceState.parseFrom(rawProto)
  }

  companion object {
    private val TRACK_APP_TIMEOUT: Duration = (Duration.parse("2s"))
  }
}
