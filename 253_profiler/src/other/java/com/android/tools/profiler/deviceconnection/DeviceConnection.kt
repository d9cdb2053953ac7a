package com.android.tools.profiler.deviceconnection

import com.android.sdklib.AndroidApiLevel
import com.android.tools.profiler.utils.ApkInfo
import com.android.tools.profiler.utils.ApkInstallOutcome
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import perfetto.protos.TraceConfigOuterClass
import perfetto.protos.TracingServiceStateOuterClass

/**
 * Every member suspends except getDeviceId, streamLogcat and isUnlockedFlow, which can be called
 * outside a coroutine.
 */
interface DeviceConnection {
    fun getDeviceId(): String
    // ── File System Operations ──────────────────────────────────────────

    suspend fun deleteFile(filePath: String, ignoreErrors: Boolean = true)
    /**
     * As with deleteFile, ignoreErrors defaults to true; pass false where a failed delete has to
     * be seen.
     */
    suspend fun deleteDirectory(dirPath: String, ignoreErrors: Boolean = true)
    suspend fun pushFile(localPath: Path, remotePath: String)
    suspend fun pullFile(remotePath: String, localPath: Path)
    suspend fun pullDirectory(remotePath: String, localPath: Path)
    suspend fun makeDirectory(dirPath: String)

    /** Creates a directory inside the package sandbox. */
    suspend fun makePackageDirectory(packageName: String, packagePath: String, userId: String)

    /** Deletes a directory inside the package sandbox. */
    suspend fun deletePackageDirectory(packageName: String, packagePath: String, userId: String)

    /** Deletes a file inside the package sandbox. */
    suspend fun deletePackageFile(packageName: String, devicePackageFilePath: String, userId: String)

    /** Lists files inside the package sandbox matching the pattern — returns matching paths. */
    suspend fun listPackageFiles(packageName: String, relativePathPattern: String, userId: String): List<String>

    /** Copies an external file into the package sandbox. */
    suspend fun copyFileToPackage(externalPath: String, packageName: String, packagePath: String, userId: String)

    /** Copies a file from the package sandbox to an external path. */
    suspend fun copyFileFromPackage(packageName: String, packagePath: String, externalPath: String, userId: String)

    suspend fun isFilePresent(filePath: String): Boolean

    // ── APK / Package Operations ─────────────────────────────────────────

    suspend fun installApk(apkInfo: ApkInfo): ApkInstallOutcome
    suspend fun getApkPath(packageName: String): String
    suspend fun isPackageInstalled(packageName: String): Boolean
    suspend fun isPackageDebuggable(packageName: String): Boolean

    // ── Process / Execution Operations ───────────────────────────────────

    suspend fun killProcess(processName: String)
    suspend fun isProcessRunning(pid: Int): Boolean
    suspend fun waitForProcessExit(pid: Int)
    suspend fun terminateProcess(pid: Int)
    suspend fun forceKillProcess(pid: Int)
    suspend fun extractExecutableFromZip(zipFilePath: String, entryPath: String, destinationDir: String)
    /**
     * Only exit code 0 is expected unless the caller passes a different set.
     */
    suspend fun executeBinary(binaryPath: String, expectedExitCodes: Set<Int> = setOf(0)): String
    /**
     * Extras default to empty, so an action alone is enough.
     */
    suspend fun startForegroundService(action: String, extras: Map<String, String> = emptyMap())

    /** Returns the component names of the package's receivers for the action. */
    suspend fun queryBroadcastReceivers(packageName: String, action: String, userId: String): List<String>

    /** Sends a broadcast with the action to the component. */
    suspend fun sendBroadcast(component: String, action: String, userId: String): BroadcastResult

    /** Returns the filenames present in the directory. */
    suspend fun listFiles(dirPath: String): List<String>

    // ── Activity / App Lifecycle ──────────────────────────────────────────

    /** Returns the default activity of the package. */
    suspend fun getDefaultActivity(packageName: String): String
    /**
     * additionalArgs may be left null when no extra launch arguments are needed.
     */
    suspend fun startActivity(packageName: String, activity: String, additionalArgs: String? = null)
    suspend fun stopPackage(packageName: String)
    suspend fun isPackageRunning(packageName: String): Boolean

    // ── Debugging ─────────────────────────────────────────────────

    suspend fun getProfileableOrDebuggablePids(): Set<Int>
    /**
     * Returns a Long, but readFileTail takes an Int byteCount, so one tail read covers at most
     * Int.MAX_VALUE bytes.
     */
    suspend fun getFileSize(filePath: String): Long
    suspend fun readFileTail(filePath: String, byteCount: Int): ByteArray
    suspend fun startArtTrace(packageName: String, traceFilePath: String, additionalArgs: String? = null)
    suspend fun stopArtTrace(packageName: String)
    suspend fun getPackageUid(packageName: String, userId: String): Int
    /**
     * Takes a uid such as getPackageUid returns for a package and user.
     */
    fun streamLogcat(uid: Int): Flow<String>

    // ── Perfetto Operations ────────────────────────────────────────────

    suspend fun queryPerfettoState(): TracingServiceStateOuterClass.TracingServiceState
    suspend fun startPerfettoInBackground(config: TraceConfigOuterClass.TraceConfig, outputPath: String, waitForDataSources: Boolean): Int

    // ── Device Properties ────────────────────────────────────────────────

    suspend fun getSdkVersion(): AndroidApiLevel
    suspend fun getCpuAbi(): String
    suspend fun getBuildType(): String
    suspend fun isRoot(): Boolean
    suspend fun getDeviceName(): String
    /**
     * Returns a String to match the userId parameter taken by the package sandbox, broadcast and
     * package uid calls.
     */
    suspend fun getCurrentUser(): String
    suspend fun getProperty(key: String): String
    suspend fun setProperty(key: String, value: String)
    suspend fun clearProperty(key: String)
    suspend fun getGlobalSetting(key: String): String
    suspend fun setGlobalSetting(key: String, value: String)
    suspend fun deleteGlobalSetting(key: String)
    suspend fun setFixedPerformanceMode(enabled: Boolean)
    suspend fun wake(): Boolean
    suspend fun unlock(): Boolean
    /**
     * Unlike unlock, which returns a single Boolean, this gives the unlocked state as a Flow.
     */
    fun isUnlockedFlow(): Flow<Boolean>
}
