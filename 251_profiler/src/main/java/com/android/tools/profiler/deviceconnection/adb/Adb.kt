/*
 * Runs shell commands on a connected device through AdbLibUtils and an AdbSession, then trims or
 * parses their text output. It covers running commands as an app package, deleting and pulling
 * files, reading package manager listings and system properties, and waking or unlocking the
 * screen. Screen control goes through getScreenState, which checks power wakefulness first and
 * then the window dump. wake and unlock send a key event and then poll that state through
 * awaitScreenState until an expected state appears or one second passes. pullDirectory downloads
 * into a temporary directory and copies to the target only after every download has finished. The
 * only shared state is the logger, which parsing and wake/unlock failures write to.
 */
package com.android.tools.profiler.deviceconnection.adb

import com.android.adblib.AdbSession
import com.android.sdklib.AndroidApiLevel
import com.android.tools.profiler.core.AndroidPackageInfo
import com.android.tools.profiler.deviceconnection.DeviceConnectionUtils
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.utils.runCatchingCancellable
import com.android.utils.ILogger
import java.io.File
import java.nio.file.Files
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.jetbrains.annotations.VisibleForTesting

object Adb {
  /**
   * Receives warnings from package-line parsing and from failed wake or unlock attempts, and an
   * info message when unlock finds the screen asleep.
   */
  private val LOG: ILogger = ProfilerLogManager.getLogger(Adb::class.java.name)

  /**
   * Builds the run-as prefix: a userId of "" or "0" adds no --user flag, so for "com.app", "10"
   * and "ls" the result is run-as 'com.app' --user '10' ls if escapeShell leaves those values
   * unchanged. The command is appended unquoted, so callers must quote its arguments themselves.
   */
  fun formatRunAsCommand(packageName: String, userId: String, command: String): String {
    val p = AdbLibUtils.escapeShell(packageName)
    val u = if (userId.isEmpty() || userId == "0") "" else " --user '${AdbLibUtils.escapeShell(userId)}'"
    return """run-as '$p'$u $command"""
  }

  suspend fun runShellCommandRunAs(
    session: AdbSession,
    deviceId: String,
    packageName: String,
    userId: String,
    command: String,
    expectedExitCodes: Set<Int> = setOf(0),
  ): String {
    // expectedExitCodes is passed straight to AdbLibUtils.runShellCommand, so only exit code 0 is
    // expected unless the caller widens the set.
    val newCommand = formatRunAsCommand(packageName, userId, command)
    return AdbLibUtils.runShellCommand(session, deviceId, newCommand, expectedExitCodes)
  }

  suspend fun deleteFileWithRunAs(session: AdbSession, deviceId: String, packageName: String,
                                  relativePath: String, userId: String) {
    // Paths with spaces are rejected with IllegalArgumentException before validatePackagePath runs
    // and before any device command is sent.
    require(! relativePath.contains(" ")) { "Spaces are not supported in relativePath"}
    DeviceConnectionUtils.validatePackagePath(relativePath)
    // The result of runCatchingCancellable is discarded, so a failed removal does not reach the
    // caller.
    runCatchingCancellable {
      // rm -f does not report an error when the file is already missing, and the escaped path sits
      // inside single quotes.
      val s = """rm -f '${AdbLibUtils.escapeShell(relativePath)}'"""
      runShellCommandRunAs(session, deviceId, packageName, userId, s)
    }
  }

  /**
   * Checks if a file path exists using the UNIX "test -e path" command, in which true will be
   * returned if the file path exists without regard to whether it is a regular file, directory,
   * link, etc.
   */
  suspend fun isFilePresent(session: AdbSession, deviceId: String, filePath: String): Boolean {
    // filePath is inserted into the command without quoting. toBoolean is true only for "true"
    // ignoring case, so any other output, including empty output, gives false.
    val o = AdbLibUtils.runShellCommand(session, deviceId, "test -e $filePath && echo 'true' || echo 'false'")
    return o.trim().toBoolean()
  }

  /**
   * Pull the contents of a device directory ([dir]) into a local directory ([targetDir]).
   *
   * The optional [excludeFileNames] property can be used to omit the download of some files.
   */
  suspend fun pullDirectory(session: AdbSession, deviceId: String, dir: String, targetDir: File, scope: CoroutineScope,
                            excludeFileNames: Set<String> = setOf()) {
    // One semaphore limits both the download phase and the copy phase, so at most 20 transfers of
    // either kind run at once.
    val maxJobs = 20
    val semaphore = Semaphore(maxJobs)

    // Get list of files in dir
    val s = "find $dir -maxdepth 1 -type f"
    // -maxdepth 1 -type f lists only regular files directly inside dir and does not descend into
    // subdirectories. Blank lines are dropped in the next step.
    val o = AdbLibUtils.runShellCommand(session, deviceId, s)
    val remoteFilePaths = o.lines().filter { it.isNotBlank() }

    // Download it all in parallel
    val tmpDir = Files.createTempDirectory("profiler_" + deviceId + "_").toFile()
    // The finally block removes the temporary directory whether the downloads and copies succeed
    // or fail.
    try {
      // Exclusion compares only the last path segment, so an entry "a.log" skips /any/dir/a.log.
      // Each download runs as a child of the caller's scope.
      val downloads = remoteFilePaths.filter { fileName ->
        !excludeFileNames.contains(fileNameFromUnixPath(fileName))
      }.map { remoteFilePath ->
        scope.async { semaphore.withPermit { pullFile(session, deviceId, remoteFilePath, tmpDir) } }
      }

      // Collect files that have been asynchronously downloaded
      val tempFiles = try {
        // awaitAll throws on the first failed download. The catch block then cancels and joins the
        // rest under NonCancellable, so no download is still writing when the finally block
        // deletes tmpDir, and then it rethrows.
        downloads.awaitAll()
      } catch (e: Throwable) {
        // Stop and wait for the remaining downloads before the temp dir is deleted.
        withContext(NonCancellable) {
          downloads.forEach { it.cancel() }
          downloads.joinAll()
        }
        throw e
      }
      val targetDirPath = targetDir.toPath()

      // Copy the downloaded files into the requested location
      val jobs = tempFiles.map { tempFile ->
        scope.launch {
          // Existing files with the same name in targetDir are overwritten. Names cannot collide
          // with each other because they come from a single remote directory.
          semaphore.withPermit { tempFile.copyTo(targetDirPath.resolve(tempFile.name).toFile(), overwrite = true) }
        }
      }

      // Await all copies, to avoid leaving ongoing file system activity
      jobs.joinAll()
    } finally {
      // The Boolean result of deleteRecursively is ignored, so a partial cleanup is not reported.
      tmpDir.deleteRecursively()
    }
  }

  /**
   * Download a single device remote file into a local target directory.
   *
   * Note: The returned [File] is not canonical, i.e. it's obtained by joining [targetDir] path with the [remoteFilePath] filename.
   */
  suspend fun pullFile(
    session: AdbSession,
    deviceId: String,
    remoteFilePath: String,
    targetDir: File,
    fileNameOverride: String? = null,
  ): File {
    // Throws IllegalStateException unless targetDir already exists as a directory.
    check(targetDir.isDirectory)
    // Without an override, "/data/local/tmp/a.trace" lands at targetDir/a.trace.
    val targetFile = targetDir.toPath().resolve(fileNameOverride ?: fileNameFromUnixPath(remoteFilePath))
    AdbLibUtils.receiveFile(session,deviceId, remoteFilePath, targetFile)
    return targetFile.toFile()
  }

  /**
   * Extract the filename part of the provided [unixPath].
   */
  private fun fileNameFromUnixPath(unixPath: String): String {
    // Takes the text after the last '/': for example, "/a/b/c.txt" gives "c.txt", and a path with
    // no slash is returned whole.
    return unixPath.split("/").last()
  }

  /**
   * Blocks the calling thread, because getPackageInfos uses runBlocking. The filter passed to pm
   * can return several packages, so only an exact name match is kept, and null is returned when
   * there is none.
   */
  fun getPackageInfo(session: AdbSession, deviceId: String, packageName: String): AndroidPackageInfo? =
    this.getPackageInfos(session, deviceId, packageName = packageName, includeFilePath = true, includeUid = true)
      .find { it.packageName == packageName }

  private fun getPackageInfos(
    session: AdbSession,
    deviceId: String,
    packageName: String? = null,
    includeFilePath: Boolean = false,
    includeUid: Boolean = false,
    includeVersionCode: Boolean = false
  ): List<AndroidPackageInfo> {
    // The query always targets user 0. With packageName "com.app", file paths and uids requested,
    // the command is "pm list packages --user 0 -f -U com.app".
    val cmd = mutableListOf("pm", "list", "packages", "--user", "0")
    if (includeFilePath) {
      cmd.add("-f")
    }
    if (includeUid) {
      cmd.add("-U")
    }
    if (includeVersionCode) {
      cmd.add("--show-versioncode")
    }
    if (packageName != null) {
      cmd.add(packageName)
    }
    val output = runBlocking { AdbLibUtils.runShellCommand(session, deviceId, cmd.joinToString(" ")) }
    return parsePmListPackages(output)
  }

  @VisibleForTesting
  fun parsePmListPackages(input: String): List<AndroidPackageInfo> =
    input.lines().filter { it.isNotBlank() }.mapNotNull { parsePmListPackagesLine(it) }

  /**
   * Splits the line on spaces into key:value tokens: "package:/data/app/x/base.apk=com.app
   * uid:10123" gives file "/data/app/x/base.apk", packageId "com.app" and uid 10123. Unknown keys
   * are ignored, and a token with more than one ':' keeps only the text between the first and
   * second ':'.
   */
  private fun parsePmListPackagesLine(line: String): AndroidPackageInfo? {
    var packageId: String? = null
    var uid: Int? = null
    var versionCode: Int? = null
    var file: String? = null
    for (part in line.split(' ')) {
      val entry = part.split(':')
      if (entry.size < 2) {
        LOG.warning("Expected name=value pair in for $entry in $line")
        continue
      } else if (entry.size > 2) {
        LOG.warning("Unexpected parts in array, not expecting values with a ':' in $line")
      }

      val key = entry[0]
      val value = entry[1]

      when (key) {
        "package" -> {
          val idWithFilePathPair = value

          // Splitting at the last '=' puts everything before it, including any '=' in the path,
          // into file. When there is no '=' (no -f), the whole value becomes the package id.
          val lastEqualPos = idWithFilePathPair.lastIndexOf('=')
          if (lastEqualPos >= 0) {
            packageId = idWithFilePathPair.substring(lastEqualPos + 1)
            file = idWithFilePathPair.substring(0, lastEqualPos)
          } else {
            packageId = idWithFilePathPair
          }
        }
        "uid" -> {
          try {
            // A non-numeric uid leaves uid null rather than failing the line.
            uid = value.toIntOrNull()
          } catch (ignored: NumberFormatException) {
            LOG.warning("Failed to parse uid in $line")
          }
        }
        "versionCode" -> {
          try {
            versionCode = value.toIntOrNull()
          } catch (ignored: NumberFormatException) {
            LOG.warning("Failed to parse versionCode in $line")
          }
        }
      }
    }
    // A line without a package token is logged and dropped, even if it has a uid or versionCode.
    if (packageId == null) {
      LOG.warning("No package found in $line")
      return null
    }

    return AndroidPackageInfo(packageId, uid, versionCode, file)
  }

  /**
   * Throws on the first line that starts with "Error:". substring(6) removes that six-character
   * prefix, so "Error: Activity not started" gives the message "Activity not started". If no line
   * matches, it returns normally.
   */
  fun parseAmOutputForErrors(output: String, component: String) {
    val outputs = output.split('\n')
    outputs.forEach {
      if (it.startsWith("Error:")) {
        val msg = it.substring(6).trim()
        throw Exception("Failed to start $component with error '$msg'")
      }
    }
  }

  suspend fun getCpuAbi(session: AdbSession, deviceId: String): String {
    // The output is trimmed, so an unset property gives an empty string.
    val o = AdbLibUtils.runShellCommand(session, deviceId, "getprop ro.product.cpu.abi")
    return o.trim()
  }

  /**
   * Reads sdk_full first and falls back to sdk, then to API level 0 when neither value parses.
   * Shell command failures are not caught here.
   */
  suspend fun getSdkVersion(session: AdbSession, deviceId: String): AndroidApiLevel =
      getSdkVersionFromPropertyOrNull(session, deviceId, "ro.build.version.sdk_full") ?:
      getSdkVersionFromPropertyOrNull(session, deviceId, "ro.build.version.sdk") ?:
      AndroidApiLevel(0)

  private suspend fun getSdkVersionFromPropertyOrNull(session: AdbSession, deviceId: String, prop: String): AndroidApiLevel? {
    val o = AdbLibUtils.runShellCommand(session, deviceId, "getprop $prop")
    val propValue = o.trim()
    // A null from fromString makes getSdkVersion try the next property.
    return AndroidApiLevel.fromString(propValue)
  }

  suspend fun buildType(session: AdbSession, deviceId: String): String {
    val o = AdbLibUtils.runShellCommand(session, deviceId, "getprop ro.build.type")
    return o.trim()
  }

  /**
   * id -u prints the numeric user id, and only "0" counts as root. Any command failure is treated
   * as not root.
   */
  suspend fun isRoot(session: AdbSession, deviceId: String): Boolean = runCatchingCancellable {
    AdbLibUtils.runShellCommand(session, deviceId, "id -u").trim() == "0"
  }.getOrDefault(false)

  suspend fun getDeviceName(session: AdbSession, deviceId: String): String? {
    val result = AdbLibUtils.runShellCommand(session, deviceId, "settings get global device_name").trim()
    // The literal text "null", which settings prints for an unset value, is treated the same as
    // blank output.
    return if (result == "null" || result.isBlank()) null else result
  }

  suspend fun currentUser(session: AdbSession, deviceId: String): String = runCatchingCancellable {
    // Empty output and command failures both give "0", which formatRunAsCommand treats as needing
    // no --user flag.
    AdbLibUtils.runShellCommand(session, deviceId, "am get-current-user").trim().ifEmpty { "0" }
  }.getOrDefault("0")

  /**
   * Wake up the device and return true if succeeded.
   */
  suspend fun wake(session: AdbSession, deviceId: String): Boolean {
    // Errors from getScreenState are raised here, outside runCatchingCancellable, so they reach
    // the caller.
    val state = getScreenState(session, deviceId)
    when (state) {
      ScreenState.AwakeUnlocked, ScreenState.AwakeLocked -> {
        // Exit screen saver mode by simulating a user activity
        AdbLibUtils.runShellCommand(session, deviceId, "input keyevent 0")
        return true
      }
      ScreenState.Sleeping -> {
        // do nothing
      }
    }

    // A failed power key command or a one-second timeout is logged and turned into false.
    val result = runCatchingCancellable {
      AdbLibUtils.runShellCommand(session, deviceId, "input keyevent ${KeyEvent.POWER.keyCode}")
      awaitScreenState(session, deviceId, listOf(ScreenState.AwakeLocked, ScreenState.AwakeUnlocked))
      true
    }
    if (result.isFailure) {
      LOG.warning("Failed to wake device by sending power keycode")
    }
    return result.getOrDefault(false)
  }

  /**
   * Unlock the screen if possible and return true if succeeded.
   *
   * Returns false if the screen is asleep or could not be unlocked.
   */
  suspend fun unlock(session: AdbSession, deviceId: String): Boolean {
    // Only AwakeLocked goes on to the unlock attempt. An unlocked screen returns true at once, and
    // a sleeping screen returns false.
    val state = getScreenState(session, deviceId)
    when (state) {
      ScreenState.AwakeUnlocked -> {
        return true
      }
      ScreenState.AwakeLocked -> {
        // continue
      }
      ScreenState.Sleeping -> {
        LOG.info("Failed to unlock screen: the screen is asleep")
        return false
      }
    }

    val result = runCatchingCancellable {
      // Sends MENU and then waits only for AwakeUnlocked. A screen that stays locked times out and
      // unlock returns false.
      AdbLibUtils.runShellCommand(session, deviceId, "input keyevent ${KeyEvent.MENU.keyCode}")
      awaitScreenState(session, deviceId, listOf(ScreenState.AwakeUnlocked))
      true
    }
    if (result.isFailure) {
      LOG.warning("Failed to unlock device by sending menu keycode")
    }
    return result.getOrDefault(false)
  }

  suspend fun isUnlocked(session: AdbSession, deviceId: String): Boolean {
    val screenState = getScreenState(session, deviceId)
    return screenState == ScreenState.AwakeUnlocked
  }

  internal suspend fun getScreenState(session: AdbSession, deviceId: String): ScreenState {
    // Sleeping is checked first, so the window dump is read only on an awake device.
    if(isSleeping(session, deviceId)) {
      return ScreenState.Sleeping
    }
    val o = AdbLibUtils.runShellCommand(session, deviceId, "dumpsys window displays")
    val windows = o.trim().split("\n")
    // Only the first line containing "mShowingDream=false" is examined. If no line has it, the
    // method throws instead of returning a state.
    var window = windows.firstOrNull { it.contains("mShowingDream=false") }
    if (window == null) {
      throw Exception("Failed to detect screen state: mShowingDream=false not found")
    }

    if (window.contains("mDreamingLockscreen=true")) {
      return ScreenState.AwakeLocked
    }
    else {
      return ScreenState.AwakeUnlocked
    }
  }

  /**
   * The device counts as sleeping when no mWakefulness line contains "Awake", which includes empty
   * grep output. Command failures are rethrown wrapped in a new Exception.
   */
  private suspend fun isSleeping(session: AdbSession, deviceId: String): Boolean = runCatchingCancellable {
    val o = AdbLibUtils.runShellCommand(session, deviceId, "dumpsys power | grep mWakefulness=")
    val wakefulness = o.trim().split("\n")
    wakefulness.none { it.contains("Awake") }
  }.getOrElse {
    throw Exception("Failed to detect if device is sleeping:", it)
  }

  private suspend fun awaitScreenState(session: AdbSession, deviceId: String, states: List<ScreenState>) {
    // Poll the screen state until one of the expected states is reached, for at most one second
    withTimeoutOrNull(1.toDuration(DurationUnit.SECONDS)) {
      // yield adds no delay, so shell commands repeat back to back until the timeout. An exception
      // from getScreenState ends the wait at once.
      while (getScreenState(session, deviceId) !in states) {
        yield()
      }
      // The true value only marks completion, because withTimeoutOrNull returns null on timeout
      // and error then throws IllegalStateException.
      true
    } ?: error("Timeout waiting for screen state")
  }

  /**
   * Key codes passed to "input keyevent" by wake and unlock.
   */
  private enum class KeyEvent (val keyCode: Int) {
    POWER(26),
    MENU(82)
  }

  /** How a device connection picks its device: by a serial number adb resolved, or as the entity it was given. */
  sealed interface DeviceSelector

  /**
   * Carries the serial number that adb resolved.
   */
  class DeviceSelectorSerial(val selectedDeviceId: String) : DeviceSelector

  data object DeviceSelectorEntity : DeviceSelector

  /**
   * The three states getScreenState can report. A device showing a dream makes getScreenState
   * throw instead of returning one of them.
   */
  internal enum class ScreenState {
    Sleeping,
    AwakeLocked,
    AwakeUnlocked
  }
}
