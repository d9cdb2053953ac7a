package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.tools.profiler.deviceconnection.adb.Adb
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import java.util.concurrent.CancellationException

// The suspending operations that delete, list and copy files inside an app's package
// directory each try the run-as path first and fall back to the root path.
internal class AdbDeviceConnection(val deviceId: String, private val session: AdbSession) : DeviceConnection {

  override suspend fun deletePackageFile(packageName: String, devicePackageFilePath: String, userId: String) {
    DeviceConnectionUtils.validatePackagePath(devicePackageFilePath)
    try {
      Adb.deleteFileWithRunAs(session, deviceId, packageName, devicePackageFilePath, userId)
    } catch (e: Exception) {
      // Cancellation is rethrown before the root fallback so a cancelled coroutine stops instead
      // of retrying as root.
      if (e is CancellationException) throw e
      try {
        deletePackageFileAsRoot(packageName, devicePackageFilePath, userId)
      } catch (rootE: Exception) {
        if (rootE is CancellationException) throw rootE
        // The run-as error stays the one thrown, with the root failure attached to it.
        e.addSuppressed(rootE)
        throw e
      }
    }
  }

  override suspend fun listPackageFiles(packageName: String, relativePathPattern: String, userId: String): List<String> {
    validateRelativePathPattern(relativePathPattern)
    // The pattern stays unquoted so the shell expands it. "--" keeps it from being read as an
    // option, and "|| true" makes no match succeed with empty output.
    val innerCmd = "ls -1t -- $relativePathPattern 2>/dev/null || true"
    val output =
      try {
        val cmd = "sh -c '${escapeShell(innerCmd)}'"
        Adb.runShellCommandRunAs(session, deviceId, packageName, userId, cmd).trim()
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        try {
          listPackageFilesAsRoot(packageName, relativePathPattern, userId)
        } catch (rootE: Exception) {
          if (rootE is CancellationException) throw rootE
          e.addSuppressed(rootE)
          throw e
        }
      }
    // A missing path counts as no files.
    if (output.isEmpty() || output.contains("No such file")) return emptyList()
    return output.lines().map { it.trim() }.filter { it.isNotEmpty() }
  }

  override suspend fun copyFileToPackage(externalPath: String, packageName: String, packagePath: String, userId: String) {
    DeviceConnectionUtils.validatePackagePath(packagePath)
    // A path with no slash uses ".", so "a.txt" gives "." and "files/a.txt" gives "files".
    val destDir = packagePath.substringBeforeLast('/', ".")
    try {
      val command = "mkdir -p '${escapeShell(destDir)}' && cat > '${escapeShell(packagePath)}'"
      val wrapped = Adb.formatRunAsCommand(packageName, userId, "sh -c '${escapeShell(command)}'")
      // The redirect sits outside the run-as wrapper, so the outer shell reads the external file
      // and feeds it to cat.
      val cmd = "$wrapped < '${escapeShell(externalPath)}'"
      AdbLibUtils.runShellCommand(session, deviceId, cmd)
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      try {
        copyFileToPackageAsRoot(externalPath, packageName, packagePath, userId)
      } catch (rootE: Exception) {
        if (rootE is CancellationException) throw rootE
        e.addSuppressed(rootE)
        throw e
      }
    }
  }

}
