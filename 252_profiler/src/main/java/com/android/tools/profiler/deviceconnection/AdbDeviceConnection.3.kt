package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.tools.profiler.deviceconnection.adb.Adb
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import com.android.tools.profiler.deviceconnection.adb.ApkInstallUtils
import com.android.tools.profiler.utils.ApkInfo
import com.android.tools.profiler.utils.ApkInstallOutcome
import java.util.concurrent.CancellationException

class AdbDeviceConnection(
  val deviceId: String,
  internal val session: AdbSession,
) : DeviceConnection {
  /**
   * Copies [packagePath] out of the package's private storage to [externalPath] by running `cat`
   * under `run-as [packageName]`. If that fails, the copy is retried as root; when both fail, the
   * root failure is attached as suppressed to the original failure.
   */
  override suspend fun copyFileFromPackage(
    packageName: String,
    packagePath: String,
    externalPath: String,
    userId: String,
  ) {
    DeviceConnectionUtils.validatePackagePath(packagePath)
    try {
      val cpCmd =
        Adb.formatRunAsCommand(packageName, userId, "cat '${escapeShell(packagePath)}'")
      AdbLibUtils.runShellCommand(session, deviceId, "$cpCmd > '${escapeShell(externalPath)}'")
      return
    } catch (standardException: Exception) {
      // Cancellation is rethrown so a cancelled coroutine does not fall through to the root retry.
      if (standardException is CancellationException) throw standardException
      try {
        copyFileFromPackageAsRoot(packageName, packagePath, externalPath, userId)
      } catch (fallbackException: Exception) {
        if (fallbackException is CancellationException) throw fallbackException
        // The run-as failure stays the thrown error and the root failure is kept alongside it.
        standardException.addSuppressed(fallbackException)
        throw standardException
      }
    }
  }

  override suspend fun isFilePresent(filePath: String): Boolean {
    return Adb.isFilePresent(session, deviceId, filePath)
  }

  override suspend fun installApk(apkInfo: ApkInfo): ApkInstallOutcome {
    return ApkInstallUtils.install(session, deviceId, apkInfo)
  }

  override suspend fun getApkPath(packageName: String): String? {
    return Adb.getPackageInfo(session, deviceId, packageName)?.apkPath
  }

  override suspend fun isPackageInstalled(packageName: String): Boolean {
    val output =
      AdbLibUtils.runShellCommand(
        session,
        deviceId,
        "pm path '${escapeShell(packageName)}'",
        successCodes = setOf(0, 1),
      )
    // Each installed APK path is printed as a "package:" line. Any such line counts as installed.
    return output.lineSequence().any { it.trim().startsWith("package:") }
  }

  override suspend fun isPackageDebuggable(packageName: String): Boolean? {
    val output =
      AdbLibUtils.runShellCommand(session, deviceId, "dumpsys package '${escapeShell(packageName)}'")
    val flags =
      output
        .lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith("pkgFlags=[") } ?: return null
    return flags
      .removePrefix("pkgFlags=[")
      .removeSuffix("]")
      .split(' ')
      .contains("DEBUGGABLE")
  }

  /**
   * Sends SIGTERM to the process with the given name using the `killall` shell command. Failures
   * other than cancellation are ignored.
   *
   * @param processName The name of the process to terminate.
   */
  override suspend fun killProcess(processName: String) {
    try {
      AdbLibUtils.runShellCommand(
        session,
        deviceId,
        "killall -s SIGTERM '${escapeShell(processName)}'",
      )
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {}
  }

  /**
   * Checks if a process with the specified PID is currently running on the device using the
   * `/proc/{PID}` filesystem check.
   *
   * @param pid The process ID (PID) to check.
   * @return True if the process is running, false otherwise.
   */
  override suspend fun isProcessRunning(pid: Int): Boolean {
    val output =
      AdbLibUtils.runShellCommand(
        session,
        deviceId,
        "test -d /proc/$pid && echo 'running' || echo 'dead'",
      )
    // Any output other than "dead" counts as running.
    return output.trim() != "dead"
  }

  /**
   * Waits for the process with the specified PID to exit on the device using a `/dev/ptmx`-based
   * busy-wait loop on the device shell.
   *
   * This method executes a shell command that repeatedly checks the `/proc/{PID}` directory until
   * it is no longer present, indicating that the process has terminated.
   *
   * @param pid The process ID (PID) to wait for.
   */
  override suspend fun waitForProcessExit(pid: Int) {
    AdbLibUtils.runShellCommand(
      session,
      deviceId,
      "exec 3</dev/ptmx; while [ -d /proc/$pid ]; do read -t 0.1 -u3 unused || true; done",
    )
  }
}
