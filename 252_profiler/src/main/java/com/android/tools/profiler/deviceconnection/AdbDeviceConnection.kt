package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.tools.profiler.deviceconnection.adb.Adb
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.coroutineScope

class AdbDeviceConnection(override val deviceId: String, private val session: AdbSession) : DeviceConnection {

    override suspend fun deleteFile(filePath: String, ignoreErrors: Boolean) {
        AdbLibUtils.deleteFile(session, deviceId, filePath, ignoreErrors)
    }

    override suspend fun deleteDirectory(dirPath: String, ignoreErrors: Boolean) {
        // With -f, rm also exits without error when the directory is missing.
        val flags = if (ignoreErrors) "-rf" else "-r"
        AdbLibUtils.runShellCommand(session, deviceId, "rm $flags $dirPath")
    }

    override suspend fun pushFile(localPath: Path, remotePath: String) {
        AdbLibUtils.sendFile(session, deviceId, localPath, remotePath)
    }

    override suspend fun pullFile(remotePath: String, localPath: Path) {
        AdbLibUtils.receiveFile(session, deviceId, remotePath, localPath)
    }

    override suspend fun pullDirectory(remotePath: String, localPath: Path) {
        // The scope passed to pullDirectory is this one, so the call returns only after any work
        // launched in it finishes, and a failure there cancels the rest.
        coroutineScope {
            Adb.pullDirectory(session, deviceId, remotePath, localPath.toFile(), coroutineScope = this)
        }
    }

    override suspend fun makeDirectory(dirPath: String) {
        AdbLibUtils.runShellCommand(session, deviceId, "mkdir -p $dirPath")
    }

    // ---- Package-level file operations (run-as with root fallback) ----

    override suspend fun makePackageDirectory(packageName: String, packagePath: String, userId: String) {
        // Validation runs before either attempt, so an invalid path never reaches a shell.
        DeviceConnectionUtils.validatePackagePath(packagePath)
        // Try run-as first.
        try {
            // Single quotes keep the escaped path as one shell word, even if it holds spaces or
            // glob characters.
            val cmd = "mkdir -p '${escapeShell(packagePath)}'"
            Adb.runShellCommandRunAs(session, deviceId, packageName, userId, cmd)
            return
        }
        catch (standardException: Exception) {
            // Cancellation is never swallowed.
            if (standardException is CancellationException) throw standardException
            // Fall back to running as root.
            try {
                makePackageDirectoryAsRoot(packageName, packagePath, userId)
            }
            catch (fallbackException: Exception) {
                if (fallbackException is CancellationException) throw fallbackException
                // The caller sees the run-as failure as the main error, with the root failure
                // attached as suppressed so neither is lost.
                standardException.addSuppressed(fallbackException)
                throw standardException
            }
        }
    }

    override suspend fun deletePackageDirectory(packageName: String, packagePath: String, userId: String) {
        DeviceConnectionUtils.validatePackagePath(packagePath)
        // Try run-as first.
        try {
            val cmd = "rm -rf '${escapeShell(packagePath)}'"
            Adb.runShellCommandRunAs(session, deviceId, packageName, userId, cmd)
            return
        }
        catch (standardException: Exception) {
            // Cancellation is never swallowed.
            if (standardException is CancellationException) throw standardException
            // Fall back to running as root.
            try {
                deletePackageDirectoryAsRoot(packageName, packagePath, userId)
            }
            catch (fallbackException: Exception) {
                if (fallbackException is CancellationException) throw fallbackException
                standardException.addSuppressed(fallbackException)
                throw standardException
            }
        }
    }

    companion object {
        private val TRACK_APP_TIMEOUT = 10.toDuration(DurationUnit.SECONDS)

        private const val PERFETTO_CONFIG_DIR = "/data/misc/perfetto-configs"

        private val RELATIVE_PATH_PATTERN_REGEX = Regex("^[a-zA-Z0-9_./*?-]+$")

        private val WHITESPACE = Regex("\\s+")

        /**
         * Group 1 is the message after a qualified exception or error class name, e.g.
         * "java.lang.SecurityException: denied" gives "denied".
         */
        private val JAVA_EXCEPTION_REGEX = Regex("(?:[\\w$]+\\.)+[\\w$]*(?:Exception|Error): (.+)")

        /**
         * Group 1 is the signed result code. Group 2 is the quoted data, absent when the broadcast
         * returned none.
         */
        private val BROADCAST_RESULT_REGEX = Regex("Broadcast completed: result=(-?\\d+)(?:, data=\"([^\"]*)\")?")
    }
}
