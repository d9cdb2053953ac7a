package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils

class AdbDeviceConnection(
  private val deviceId: String,
  internal val session: AdbSession
) : DeviceConnection {

  /**
   * Returns every cumulative path under the package root, shallowest first. For packagePath "/a/b"
   * this gives base + "/a" and base + "/a/b".
   */
  private fun getPackagePathPrefixes(packageName: String, userId: String, packagePath: String): List<String> {
    val normalized = packagePath.removePrefix("/")
    val parts = normalized.split('/')
    var cur = DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, "")
    val prefixes = mutableListOf<String>()
    for (part in parts) {
      cur = "$cur/$part"
      prefixes.add(cur)
    }
    return prefixes
  }

  private suspend fun makePackageDirectoryAsRoot(packageName: String, packagePath: String, userId: String) {
    DeviceConnectionUtils.validatePackagePath(packagePath)
    val absPackageDir = DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, packagePath)
    val userUid = getPackageUid(packageName, userId)
    // The first path segment. Ownership and labels are reset from here down, so intermediate
    // directories that mkdir -p creates are covered too.
    val top = packagePath.removePrefix("/").substringBefore('/')
    val absTopDir = DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, top)


    // Each prefix must be missing or a real directory and not a symlink. Otherwise the && chain
    // stops before mkdir, so chown -R and restorecon never follow a link out of the package
    // directory.
    val cmdCheck = getPackagePathPrefixes(packageName, userId, packagePath)
      .joinToString(" && ") { prefix -> "{ [ ! -e '${escapeShell(prefix)}' ] || { [ -d '${escapeShell(prefix)}' ] && [ ! -L '${escapeShell(prefix)}' ]; }; }" }
    val runAsCommand = "$cmdCheck && mkdir -p '${escapeShell(absPackageDir)}' && chown -R $userUid:$userUid '${escapeShell(absTopDir)}' && restorecon -R '${escapeShell(absTopDir)}'"

    // Wrapping the chain in sh -c keeps the checks and && short-circuiting in one shell.
    AdbLibUtils.runShellCommand(session, getDeviceId(), "sh -c '${escapeShell(runAsCommand)}'")
  }

  private suspend fun deletePackageDirectoryAsRoot(packageName: String, packagePath: String, userId: String) {
    DeviceConnectionUtils.validatePackagePath(packagePath)
    val absPackageDir = DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, packagePath)
    val fullCmd = "rm -rf '${escapeShell(absPackageDir)}'"
    AdbLibUtils.runShellCommand(session, getDeviceId(), fullCmd)
  }

  private suspend fun deletePackageFileAsRoot(packageName: String, devicePackageFilePath: String, userId: String) {
    DeviceConnectionUtils.validatePackagePath(devicePackageFilePath)
    val absPkgFilePath = DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, devicePackageFilePath)
    val fullCmd = "rm -f '${escapeShell(absPkgFilePath)}'"
    AdbLibUtils.runShellCommand(session, getDeviceId(), fullCmd)
  }

  private suspend fun listPackageFilesAsRoot(packageName: String, relativePathPattern: String, userId: String): String {
    // Checked first because the pattern is inserted unquoted, so the shell can expand globs in it.
    validateRelativePathPattern(relativePathPattern)
    val packageDir = DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, "")
    // - Sort newest first by modification time
    // - Print nothing when no matches exist
    val cmd = "cd '${escapeShell(packageDir)}' && ls -1t -- $relativePathPattern 2>/dev/null || true"
    // Run under sh -c so the cd applies to the ls.
    val out = AdbLibUtils.runShellCommand(session, getDeviceId(), "sh -c '${escapeShell(cmd)}'").trim()
    return out
  }

}
