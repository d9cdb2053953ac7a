package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils

internal class AdbDeviceConnection(val deviceId: String, internal val session: AdbSession) : DeviceConnection {
    companion object
    private suspend fun copyFileToPackageAsRoot(
        externalPath: String,
        packageName: String,
        packagePath: String,
        userId: String
    ) {
        DeviceConnectionUtils.validatePackagePath(packagePath)

        val cleanPackagePath = packagePath.removePrefix("/")
        // If there is no '/', this falls back to ".", e.g. "c.txt" gives ".".
        val parentPath = cleanPackagePath.substringBeforeLast('/', ".")
        val absoluteParentPath =
            DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, parentPath)
        val absoluteDestPath =
            DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, cleanPackagePath)
        val packageUid = getPackageUid(packageName, userId)

        val pathPrefixes = getPackagePathPrefixes(packageName, userId, packagePath)
        // Refuse to follow symlinks in any of the parent directories.
        val preChecks =
            if (pathPrefixes.size > 1) pathPrefixes.dropLast(1).joinToString(
                separator = " && ",
                transform = { "[ ! -L '${escapeShell(it)}' ]" },
                postfix = " && "
            ) else ""
        // A file at the package root needs no symlink checks or recursive chown, because mkdir -p
        // creates no new directory below the package for it.
        val cmd =
            if (parentPath == "." || parentPath.isEmpty()) {
                "mkdir -p '${escapeShell(absoluteParentPath)}' && rm -f '${escapeShell(
                    absoluteDestPath
                )}' && cp '${escapeShell(externalPath)}' '${escapeShell(
                    absoluteDestPath
                )}' && chown $packageUid:$packageUid '${escapeShell(
                    absoluteDestPath
                )}' && restorecon '${escapeShell(absoluteDestPath)}'"
            } else {
                // For "a/b/c.txt" the parent is "a/b" and this is "a". mkdir -p may create "a" and
                // "a/b" with the shell's owner, so chown -R and restorecon -R start at "a" to
                // cover them.
                val topLevelPath = cleanPackagePath.substringBefore('/')
                val absoluteTopLevelPath =
                    DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, topLevelPath)

                // We apply the chown -R and restorecon -R to the top-level directory.
                preChecks +
                    "mkdir -p '${escapeShell(absoluteParentPath)}' && rm -f '${escapeShell(
                        absoluteDestPath
                    )}' && cp '${escapeShell(externalPath)}' '${escapeShell(
                        absoluteDestPath
                    )}' && chown -R $packageUid:$packageUid '${escapeShell(
                        absoluteTopLevelPath
                    )}' && restorecon -R '${escapeShell(absoluteTopLevelPath)}'"
            }

        // The whole && chain is passed to sh -c as one argument, so any failing step stops the
        // later ones.
        AdbLibUtils.runShellCommand(session, deviceId, "sh -c '${escapeShell(cmd)}'")
    }

    private suspend fun copyFileFromPackageAsRoot(
        packageName: String,
        packagePath: String,
        externalPath: String,
        userId: String
    ) {
        DeviceConnectionUtils.validatePackagePath(packagePath)

        val absolutePackagePath =
            DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, packagePath)

        // Refuse to follow symlinks anywhere along the package path.
        val cmd =
            "${getPackagePathPrefixes(packageName, userId, packagePath).joinToString(
                separator = " && ",
                transform = { "[ ! -L '${escapeShell(it)}' ]" }
            )} && rm -f '${escapeShell(externalPath)}' && cp '${escapeShell(
                absolutePackagePath
            )}' '${escapeShell(externalPath)}' && chmod 644 '${escapeShell(externalPath)}'"
        // The source path and every prefix are symlink-checked first, because cp would follow a
        // link at the source. chmod 644 leaves the copy world-readable.
        AdbLibUtils.runShellCommand(session, deviceId, "sh -c '${escapeShell(cmd)}'")
    }


}
