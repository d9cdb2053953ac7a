package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.ShellCommandOutputElement
import com.android.adblib.shellAsLines
import com.android.tools.profiler.deviceconnection.adb.Adb
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import com.android.tools.profiler.deviceconnection.adb.ApkInstallUtils
import com.android.tools.profiler.utils.ApkInfo
import com.android.tools.profiler.utils.ApkInstallOutcome
import com.android.tools.profiler.utils.FileUtils
import java.io.IOException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import perfetto.protos.TraceConfigOuterClass
import perfetto.protos.TracingServiceStateOuterClass.TracingServiceState

/**
 * An implementation of [DeviceConnection] that uses ADB to communicate with a
 * physical or emulated device: every operation runs as an adb shell command on one device through
 * the given session.
 */
class AdbDeviceConnection(override val deviceId: String, internal val session: AdbSession) : DeviceConnection {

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
            Adb.pullDirectory(session, deviceId, remotePath, localPath.toFile(), scope = this)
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
        expectedExitCodes = setOf(0, 1),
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

  override suspend fun terminateProcess(pid: Int) {
    // Zero and negative values would make kill signal a process group or every process, so only
    // positive PIDs are allowed.
    require(pid > 0) { "Not a PID: $pid" }

    // Exit code 1 is accepted, so a kill that fails with that code, such as for a process that has
    // already exited, does not fail the call.
    AdbLibUtils.runShellCommand(
      session,
      deviceId,
      "kill -TERM $pid",
      expectedExitCodes = setOf(0, 1)
    )
  }

  override suspend fun forceKillProcess(pid: Int) {
    require(pid > 0) { "Not a PID: $pid" }

    AdbLibUtils.runShellCommand(
      session,
      deviceId,
      "kill -KILL $pid",
      expectedExitCodes = setOf(0, 1)
    )
  }

  override suspend fun extractExecutableFromZip(
    zipFilePath: String,
    entryPath: String,
    destinationDir: String
  ) {
    require(destinationDir.startsWith("/")) { "destinationDir must be an absolute path: $destinationDir" }
    // The chmod path is built by plain concatenation, e.g. "/data/local/tmp/" + "perfd" gives
    // "/data/local/tmp/perfd", so the trailing slash is required.
    require(destinationDir.endsWith("/")) { "destinationDir must end with '/': $destinationDir" }

    // -j drops the entry's directories so the file lands directly in destinationDir; -o overwrites
    // an existing copy without prompting.
    AdbLibUtils.runShellCommand(
      session,
      deviceId,
      "unzip -o -j -d $destinationDir $zipFilePath $entryPath",
    )

    // Make the extracted entry executable.
    val entryFilename = entryPath.substringAfterLast('/')
    // Matches the -j layout: an entry "bin/arm64/perfd" was extracted as just "perfd".
    AdbLibUtils.runShellCommand(
      session,
      deviceId,
      "chmod +x $destinationDir$entryFilename"
    )
  }

  override suspend fun executeBinary(binaryPath: String, expectedExitCodes: Set<Int>): String {
    return AdbLibUtils.runShellCommand(session, deviceId, binaryPath, expectedExitCodes)
  }

  override suspend fun startForegroundService(action: String, extras: Map<String, String>) {
    runAmStartCommand(
      buildString {
        append("am start-foreground-service -a ")
        append(action)
        for ((key, value) in extras) {
          append(" --es ")
          append(key)
          append(" ")
          append(value)
        }
      },
      action
    )
  }

  override suspend fun queryBroadcastReceivers(
    packageName: String,
    action: String,
    userId: String,
  ): List<String> {
    val cmd = "cmd package query-receivers --components --user $userId " +
              "-a '${escapeShell(action)}' -p '${escapeShell(packageName)}'"
    // The trailing slash keeps package "com.foo" from matching components of "com.foobar".
    val packagePrefix = "$packageName/"
    return AdbLibUtils.runShellCommand(session, deviceId, cmd)
      .lineSequence()
      .map { it.trim() }
      .filter { it.startsWith(packagePrefix) }
      .toList()
  }

  override suspend fun sendBroadcast(
    component: String,
    action: String,
    userId: String,
  ): BroadcastResult {
    val cmd = "am broadcast --user $userId -a '${escapeShell(action)}' -n '${escapeShell(component)}'"
    val output = AdbLibUtils.runShellCommand(session, deviceId, cmd)
    // For `result=2, data="blah"` this gives code 2 and data "blah"; without a data part,
    // resultData is null.
    val match = BROADCAST_RESULT_REGEX.find(output)
      ?: throw IOException("Unexpected output for broadcast $action to $component: $output")
    return BroadcastResult(
      code = match.groupValues[1].toInt(),
      data = match.groups[2]?.value,
    )
  }

  override suspend fun listFiles(dirPath: String): List<String> {
    // `ls -p` appends "/" to directory names, `-1` prints one entry per line.
    val output = AdbLibUtils.runShellCommand(
      session,
      deviceId,
      "ls -1p '${escapeShell(dirPath)}' 2>/dev/null",
      expectedExitCodes = setOf(0, 1)
    )
    return output.lineSequence()
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .toList()
  }

  private suspend fun runAmStartCommand(command: String, component: String) {
    val result = AdbLibUtils.runShellCommandForResult(session, deviceId, command)
    // Both streams are joined so error text is found whichever stream `am` writes it to.
    val output = "${result.stdout.decodeToString()}\n${result.stderr}"
    Adb.parseAmOutputForErrors(output, component)
    // Fail on a non-zero exit even when the output held no recognized error.
    if (result.exitCode != 0) {
      throw Exception("Failed to start $component: ${amFailureReason(output)}")
    }
  }

  /**
   * Picks a concise reason out of `am` output: the exception captured by [JAVA_EXCEPTION_REGEX]
   * on the first matching line; otherwise the raw output, trimmed.
   */
  private fun amFailureReason(output: String): String {
    // The match may start anywhere in the line, so for "Error:
    // java.lang.SecurityException: denied" it starts at "java.lang." and yields "denied".
    return output.lineSequence()
      .firstNotNullOfOrNull { line -> JAVA_EXCEPTION_REGEX.find(line.trim())?.groupValues?.get(1) }
      ?: output.trim()
  }

  override suspend fun getDefaultActivity(packageName: String): String {
    // Try resolve-activity first, then fall back to query-activities.
    val resolveCmd = "cmd package resolve-activity --brief '${escapeShell(packageName)}'"
    val queryCmd = "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.LAUNCHER '${escapeShell(packageName)}'"

    for (cmd in listOf(resolveCmd, queryCmd)) {
      val output = try {
        AdbLibUtils.runShellCommand(session, deviceId, cmd)
      } catch (e: Exception) {
        // Rethrow cancellation so a cancelled coroutine stops here instead of counting as a failed
        // attempt and trying the next command.
        if (e is CancellationException) throw e
        null
      }
      // Only accept matches that carry a suffix after the package prefix.
      val activity = output?.let { extractActivityName(it, packageName) }
      if (activity != null) {
        return activity
      }
    }
    // Reached when both commands failed or neither printed a usable name.
    throw IllegalArgumentException("Failed to find the default activity for $packageName")
  }

  /**
   * Extracts a fully-qualified activity name for [packageName] from `cmd package` output.
   *
   * Tolerant of both plain and multi-user ("1:com.example/.Main") output, and of any leading
   * chatter lines. A line is accepted only when something follows the `packageName/` prefix.
   */
  private fun extractActivityName(output: String, packageName: String): String? {
    val prefix = "$packageName/"
    // Taking the text after the last ':' strips a user prefix, so "1:com.example/.Main" gives
    // ".Main" for package "com.example".
    return output.lineSequence()
      .map { it.trim().substringAfterLast(':') }
      .firstOrNull { it.startsWith(prefix) && it.length > prefix.length }
      ?.removePrefix(prefix)
  }

  override suspend fun startActivity(packageName: String, activity: String, additionalArgs: String?) {
    // Extra arguments are left unquoted so the device shell splits them into separate `am`
    // options.
    val finalAdditionalArgs = additionalArgs?.let { " $it" } ?: ""
    val startActivityCommand = "am start-activity -n '${escapeShell(packageName)}/${escapeShell(activity)}'$finalAdditionalArgs"
    runAmStartCommand(startActivityCommand, "$packageName/$activity")
  }

  override suspend fun stopPackage(packageName: String) {
    val stopPackageCommand = "am force-stop '${escapeShell(packageName)}'"
    AdbLibUtils.runShellCommand(session, deviceId, stopPackageCommand)
  }

  override suspend fun isPackageRunning(packageName: String): Boolean {
    // Returns 0 if the app is running, 1 otherwise.
    val isPackageRunningCommand = "pidof '${escapeShell(packageName)}' > /dev/null ; echo $?"
    val output = AdbLibUtils.runShellCommand(session, deviceId, isPackageRunningCommand)
    // "$?" is the exit status of pidof, so "0" means at least one matching process exists.
    return output.trim() == "0"
  }

  override suspend fun getPids(processName: String): List<Int> {
    val getProcessIdsCommand = "pidof '${escapeShell(processName)}'"
    // 1 is an acceptable return value. 0 means pids were found and output to stdout. 1 means no PIDs were found
    val acceptableReturnValues = setOf(0, 1)
    val output = AdbLibUtils.runShellCommand(session, deviceId, getProcessIdsCommand, acceptableReturnValues)
    // Empty output splits to a single blank token, which toIntOrNull drops, giving an empty list.
    return output.trim()
      .split(WHITESPACE)
      .mapNotNull { it.toIntOrNull() }
  }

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
      expectedExitCodes = setOf(0, 1)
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
      expectedExitCodes = setOf(0, 1),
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

  override suspend fun startPerfettoInBackground(
    config: TraceConfigOuterClass.TraceConfig,
    outputPath: String,
    waitForDataSources: Boolean,
  ): Int {
    // A random name keeps concurrent launches from overwriting each other's config.
    val configFileLocalPath = "$PERFETTO_CONFIG_DIR/${UUID.randomUUID()}.pbtxt"
    val localConfigFile =
      FileUtils.createTempFileAndWrite(config.toString())
        ?: throw IOException("Cannot create a temporary file for the Perfetto config")
    try {
      pushFile(localConfigFile.toPath(), configFileLocalPath)
    } finally {
      // The local temp file is deleted even when the push fails.
      localConfigFile.delete()
    }
    val backgroundFlag = if (waitForDataSources) "--background-wait" else "--background"
    try {
      val response =
        AdbLibUtils.runShellCommand(
          session,
          deviceId,
          "perfetto --txt -c '${escapeShell(configFileLocalPath)}' " +
            "-o '${escapeShell(outputPath)}' $backgroundFlag",
        )
      return parsePerfettoPid(response)
        ?: throw IOException("perfetto printed no PID: ${response.trim()}")
    } catch (ex: AdbLibUtils.ShellCommandFailedException) {
      // A failed command may still have started perfetto; kill it if it printed a PID.
      parsePerfettoPid(ex.stdout)?.let {
        // NonCancellable lets the kill finish even if this coroutine was cancelled. A kill failure
        // is swallowed so the perfetto error below is the one thrown, but cancellation is
        // rethrown.
        withContext(NonCancellable) {
          try {
            forceKillProcess(it)
            Result.success(Unit)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            Result.failure<Unit>(e)
          }
        }
      }
      // Falls back to the exit code when stderr is blank.
      val errorMessage =
        ex.stderr.trim().ifEmpty { "perfetto exited with code ${ex.exitCode}." }
      throw IOException(errorMessage, ex)
    } finally {
      // The pushed config is removed on both success and failure. Delete errors are dropped so
      // they cannot mask the result, while cancellation still propagates.
      withContext(NonCancellable) {
        try {
          deleteFile(configFileLocalPath, true)
          Result.success(Unit)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          Result.failure<Unit>(e)
        }
      }
    }
  }

  /**
   * Takes the last output line, e.g. "...\n1234\n" gives 1234. A non-numeric, zero or negative
   * last line, or empty output, gives null.
   */
  private fun parsePerfettoPid(output: String): Int? =
    output.trim().lines().lastOrNull()?.trim()?.toIntOrNull()?.takeIf { it > 0 }

  override suspend fun getSdkVersion() = Adb.getSdkVersion(session, deviceId)

  override suspend fun getCpuAbi() = Adb.getCpuAbi(session, deviceId)

  override suspend fun getBuildType() = Adb.buildType(session, deviceId)

  override suspend fun isRoot() = Adb.isRoot(session, deviceId)

  override suspend fun getDeviceName() = Adb.getDeviceName(session, deviceId)

  override suspend fun getCurrentUser() = Adb.currentUser(session, deviceId)

  // All shell commands target the device id chosen here, not serialNumber directly.
  internal constructor(
    serialNumber: String,
    deviceSelector: Adb.DeviceSelector,
    session: AdbSession,
  ) : this(
    when (deviceSelector) {
      is Adb.DeviceSelectorSerial -> {
        // Adb picks the device id that belongs to the given serial number.
        deviceSelector.selectedDeviceId
      }
      is Adb.DeviceSelectorEntity, -> serialNumber
    },
    session,
  )

  // Trimming drops the trailing newline, and also any leading or trailing whitespace in the value
  // itself.
  override suspend fun getProperty(key: String): String =
    AdbLibUtils.runShellCommand(session, deviceId, "getprop $key").trim()

  override suspend fun setProperty(key: String, value: String) {
    // The value is escaped and single-quoted so spaces and shell characters reach setprop as one
    // argument.
    AdbLibUtils.runShellCommand(session, deviceId, "setprop $key '${escapeShell(value)}'")
  }

  override suspend fun clearProperty(key: String) {
    AdbLibUtils.runShellCommand(session, deviceId, "setprop $key \"\"")
  }

  override suspend fun getGlobalSetting(key: String): String {
    val value = AdbLibUtils.runShellCommand(session, deviceId, "settings get global $key").trim()
    // An unset key reads back as the text null and is returned as an empty string, so an unset key
    // and an empty value look the same.
    return if (value == "null") "" else value
  }

  override suspend fun setGlobalSetting(key: String, value: String) {
    AdbLibUtils.runShellCommand(session, deviceId, "settings put global $key '${escapeShell(value)}'")
  }

  override suspend fun deleteGlobalSetting(key: String) {
    AdbLibUtils.runShellCommand(session, deviceId, "settings delete global $key")
  }

  override suspend fun setFixedPerformanceMode(enabled: Boolean) {
    AdbLibUtils.runShellCommand(session, deviceId, "cmd power set-fixed-performance-mode-enabled $enabled")
  }

  override suspend fun wake(): Boolean = Adb.wake(session, deviceId)

  override suspend fun unlock(): Boolean = Adb.unlock(session, deviceId)

  override fun isUnlockedFlow(): Flow<Boolean> = flow {
    while (true) {
      val isScreenOn =
        try {
          Adb.isUnlocked(session, deviceId)
        } catch (e: CancellationException) {
          // Respect coroutine cancellation (bubbling up) — do NOT swallow, re-throw immediately
          throw e
        } catch (e: Exception) {
          // Any other failure (I/O errors, lost connection, etc.) is reported as locked.
          false
        }
      // The first value is emitted at once, then one every two seconds until the collector
      // cancels; repeated values are emitted again.
      emit(isScreenOn)
      delay(2.toDuration(DurationUnit.SECONDS))
    }
  }

  private fun escapeShell(str: String) = AdbLibUtils.escapeShell(str)

  /**
   * Validates a glob-like path pattern. A pattern that starts with '-' is rejected so it cannot be
   * read as a command option.
   *
   * @param relativePathPattern The pattern to validate, may contain '*' and '?'.
   */
  private fun validateRelativePathPattern(relativePathPattern: String) {
    // Use the package path validation
    DeviceConnectionUtils.validatePackagePath(relativePathPattern)

    require(RELATIVE_PATH_PATTERN_REGEX.matches(relativePathPattern) &&
      !relativePathPattern.startsWith("-")) {
      "Invalid relativePathPattern: $relativePathPattern. Pattern may only contain alphanumeric" +
      " characters, '_', '-', '.', '/', '*', and '?' and must not start with '-'."
    }
  }

  /**
   * Attempts to execute a command using the primary strategy and falls back to a secondary if it
   * fails.
   *
   * If both fail, an exception is thrown. The original `standardException` from the primary attempt
   * is thrown, but the exception from the fallback (`fallbackException`) is attached as a suppressed
   * exception, preserving the full context for debugging.
   *
   * @param standard The primary command execution block.
   * @param fallback The secondary (fallback) command execution block.
   * @return The result of the successful execution block.
   * @throws Exception The original exception from the primary block, with any exception from the
   *   fallback block added as a suppressed exception.
   */
  private suspend inline fun <T> runWithFallback(standard: suspend () -> T, fallback: suspend () -> T): T {
    // Only Exception is caught, so an Error propagates without trying the fallback.
    return try {
      standard()
    } catch (standardException: Exception) {
      // Do not swallow CancellationException or else coroutines break!
      if (standardException is CancellationException) {
        throw standardException
      }
      try {
        fallback()
      } catch (fallbackException: Exception) {
        // Do not swallow CancellationException or else coroutines break!
        if (fallbackException is CancellationException) {
          throw fallbackException
        }
        // The caller sees the primary failure, with the fallback's failure attached as suppressed.
        standardException.addSuppressed(fallbackException)
        throw standardException
      }
    }
  }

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
    AdbLibUtils.runShellCommand(session, deviceId, "sh -c '${escapeShell(runAsCommand)}'")
  }

  private suspend fun deletePackageDirectoryAsRoot(packageName: String, packagePath: String, userId: String) {
    DeviceConnectionUtils.validatePackagePath(packagePath)
    val absPackageDir = DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, packagePath)
    val fullCmd = "rm -rf '${escapeShell(absPackageDir)}'"
    AdbLibUtils.runShellCommand(session, deviceId, fullCmd)
  }

  private suspend fun deletePackageFileAsRoot(packageName: String, devicePackageFilePath: String, userId: String) {
    DeviceConnectionUtils.validatePackagePath(devicePackageFilePath)
    val absPkgFilePath = DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, devicePackageFilePath)
    val fullCmd = "rm -f '${escapeShell(absPkgFilePath)}'"
    AdbLibUtils.runShellCommand(session, deviceId, fullCmd)
  }

  private suspend fun listPackageFilesAsRoot(packageName: String, relativePathPattern: String, userId: String): String {
    // Checked first because the pattern is inserted unquoted, so the shell can expand globs in it.
    validateRelativePathPattern(relativePathPattern)
    val packageDir = DeviceConnectionUtils.getAbsolutePackagePath(packageName, userId, "")
    // - Sort newest first by modification time
    // - Print nothing when no matches exist
    val cmd = "cd '${escapeShell(packageDir)}' && ls -1t -- $relativePathPattern 2>/dev/null || true"
    // Run under sh -c so the cd applies to the ls.
    return AdbLibUtils.runShellCommand(session, deviceId, "sh -c '${escapeShell(cmd)}'").trim()
  }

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
