package com.android.tools.profiler.deviceconnection

import com.android.sdklib.AndroidApiLevel
import com.android.tools.profiler.utils.ApkInfo
import com.android.tools.profiler.utils.ApkInstallOutcome
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import perfetto.protos.TraceConfigOuterClass
import perfetto.protos.TracingServiceStateOuterClass

/**
 * Interface for interacting with Android devices.
 *
 * Provides core functionality for file operations, application management, and system interaction.
 */
interface DeviceConnection {
  val deviceId: String

  /**
   * ignoreErrors defaults to true, so a caller that must know the file is gone has to pass false
   * explicitly.
   */
  suspend fun deleteFile(filePath: String, ignoreErrors: Boolean = true)

  /**
   * Same default as deleteFile: ignoreErrors is true unless false is passed.
   */
  suspend fun deleteDirectory(dirPath: String, ignoreErrors: Boolean = true)

  suspend fun pushFile(localPath: Path, remotePath: String)

  suspend fun pullFile(remotePath: String, localPath: Path)

  suspend fun pullDirectory(remotePath: String, localPath: Path)

  /**
   * Recursively creates the directory at the given path.
   *
   * If the directory already exists, this method succeeds without error (idempotent).
   *
   * @param dirPath Absolute device path to the directory to create
   * @throws IOException if directory creation fails (except when directory already exists)
   */
  suspend fun makeDirectory(dirPath: String)

  suspend fun makePackageDirectory(packageName: String, packagePath: String, userId: String)

  suspend fun deletePackageDirectory(packageName: String, packagePath: String, userId: String)

  suspend fun deletePackageFile(packageName: String, devicePackageFilePath: String, userId: String)

  suspend fun listPackageFiles(packageName: String, relativePathPattern: String, userId: String): List<String>

  suspend fun copyFileToPackage(externalPath: String, packageName: String, packagePath: String, userId: String)

  suspend fun copyFileFromPackage(packageName: String, packagePath: String, externalPath: String, userId: String)

  suspend fun isFilePresent(filePath: String): Boolean

  suspend fun installApk(apkInfo: ApkInfo): ApkInstallOutcome

  suspend fun getApkPath(packageName: String): String?

  suspend fun isPackageInstalled(packageName: String): Boolean

  suspend fun isPackageDebuggable(packageName: String): Boolean?

  suspend fun killProcess(processName: String)

  /**
   * Checks if a process with the given PID is currently running.
   *
   * @param pid The process ID to check
   * @return true if the process is running, false otherwise
   */
  suspend fun isProcessRunning(pid: Int): Boolean

  /**
   * Waits indefinitely for a process to exit.
   *
   * This method blocks until the process with the given PID terminates. It should only
   * be used when you are certain the process will eventually exit (e.g., after sending
   * a termination signal). For normal operations, use [isProcessRunning] with timeout.
   *
   * @param pid The process ID to wait for
   */
  suspend fun waitForProcessExit(pid: Int)

  /**
   * Sends a termination signal to the process and waits for it to exit.
   *
   * This method sends a SIGTERM or equivalent signal to request graceful termination,
   * then waits indefinitely for the process to exit. It should only be called when
   * safe termination is acceptable (e.g., process cancellation with known cleanup paths).
   *
   * @param pid The process ID to terminate
   */
  suspend fun terminateProcess(pid: Int)

  /**
   * Sends a forceful kill signal to the process and waits for it to exit.
   *
   * This method sends a SIGKILL or equivalent signal to immediately terminate the process,
   * then waits indefinitely for the process to exit. It should only be called after
   * graceful termination has failed.
   *
   * @param pid The process ID to forcefully kill
   */
  suspend fun forceKillProcess(pid: Int)

  suspend fun extractExecutableFromZip(zipFilePath: String, entryPath: String, destinationDir: String)

  /**
   * By default only exit code 0 is expected; callers that accept other codes must pass the full
   * set, including 0 if it still counts as success.
   */
  suspend fun executeBinary(binaryPath: String, expectedExitCodes: Set<Int> = setOf(0)): String

  suspend fun startForegroundService(action: String, extras: Map<String, String> = emptyMap())

  /**
   * Query for broadcast receivers that match the given action.
   *
   * @param packageName Package name to filter by
   * @param action Broadcast action to query for
   * @param userId User id running the broadcast
   * @return List of broadcast receiver component names that match the criteria
   */
  suspend fun queryBroadcastReceivers(packageName: String, action: String, userId: String): List<String>

  /**
   * Send a broadcast to a specific component.
   *
   * @param component Full component name to send broadcast to (e.g., com.example/.MyReceiver)
   * @param action Broadcast action to send
   * @param userId User id running the broadcast
   * @return BroadcastResult indicating success or failure
   */
  suspend fun sendBroadcast(component: String, action: String, userId: String): BroadcastResult

  suspend fun listFiles(dirPath: String): List<String>

  suspend fun getDefaultActivity(packageName: String): String

  suspend fun startActivity(packageName: String, activity: String, additionalArgs: String? = null)

  suspend fun stopPackage(packageName: String)

  /**
   * Checks if any instance of the given package is currently running.
   *
   * @param packageName The package name to check
   * @return true if the package is running, false otherwise
   */
  suspend fun isPackageRunning(packageName: String): Boolean

  suspend fun getPids(processName: String): List<Int>

  /**
   * A Set, so each pid appears at most once in the result.
   */
  suspend fun getProfileableOrDebuggablePids(): Set<Int>

  /**
   * Retrieves the size of a file at the specified path.
   *
   * The file path can be an absolute path on the device filesystem, a content URI,
   * or a package directory path (e.g., "relative/to/package/file.txt").
   *
   * @param filePath Absolute device path, content URI, or package directory path
   * @return File size in bytes
   * @throws IOException if the file does not exist or is inaccessible
   */
  suspend fun getFileSize(filePath: String): Long?

  suspend fun readFileTail(filePath: String, byteCount: Int): ByteArray

  suspend fun startArtTrace(packageName: String, traceFilePath: String, additionalArgs: String? = null)

  suspend fun stopArtTrace(packageName: String)

  suspend fun getPackageUid(packageName: String, userId: String): Int

  /**
   * Not a suspend function: it returns a Flow, and its uid has the same Int type that
   * getPackageUid returns.
   */
  fun streamLogcat(uid: Int): Flow<String>

  suspend fun queryPerfettoState(): TracingServiceStateOuterClass.TracingServiceState

  /**
   * Starts a Perfetto trace in the background.
   *
   * @param config The trace configuration
   * @param outputPath The path where the trace data will be written
   * @param waitForDataSources Whether to wait for the data sources before returning
   */
  suspend fun startPerfettoInBackground(
    config: TraceConfigOuterClass.TraceConfig,
    outputPath: String,
    waitForDataSources: Boolean,
  ): Int

  suspend fun getSdkVersion(): AndroidApiLevel

  suspend fun getCpuAbi(): String

  suspend fun getBuildType(): String

  /**
   * Exact match ignoring case, so "USER" counts but "userdebug" and "eng" return false; only a
   * build type of "user" gives true.
   */
  suspend fun isUserBuild(): Boolean {
    return getBuildType().equals("user", ignoreCase = true)
  }

  suspend fun isRoot(): Boolean

  suspend fun getDeviceName(): String?

  /**
   * Returned as a String, the same type as the userId parameters of the package, broadcast and uid
   * methods, so it can be passed to them directly.
   */
  suspend fun getCurrentUser(): String

  suspend fun getProperty(key: String): String

  suspend fun setProperty(key: String, value: String)

  suspend fun clearProperty(key: String)

  /**
   * The helpers in DeviceConnectionUtils treat a returned "null" text, or a blank value, as an
   * unset setting, and restoreGlobalSetting takes that same "null" text to mean delete.
   */
  suspend fun getGlobalSetting(key: String): String

  /**
   * removeFromGlobalSetting can pass an empty string here when no entries remain, which stores an
   * empty value rather than removing the key.
   */
  suspend fun setGlobalSetting(key: String, value: String)

  /**
   * restoreGlobalSetting calls this instead of storing the text "null", so a key whose original
   * value was "null" is deleted on restore.
   */
  suspend fun deleteGlobalSetting(key: String)

  suspend fun setFixedPerformanceMode(enabled: Boolean)

  suspend fun wake(): Boolean

  suspend fun unlock(): Boolean

  /**
   * Returns a flow that emits the device's unlock state.
   */
  fun isUnlockedFlow(): Flow<Boolean>
}
