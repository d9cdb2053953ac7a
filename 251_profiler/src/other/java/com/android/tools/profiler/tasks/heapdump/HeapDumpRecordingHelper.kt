package com.android.tools.profiler.tasks.heapdump

import com.android.tools.profiler.core.CleanupTasks
import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelper
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import com.android.tools.profiler.logging.ProfilerLogManager
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Dumps the heap of an Android process via the `am dumpheap` command.
 */
class HeapDumpRecordingHelper(
  private val deviceConnection: DeviceConnection,
  private val options: HeapDumpCaptureOptions,
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : RecordingHelper {

  private val logger = ProfilerLogManager.getLogger(HeapDumpRecordingHelper::class.java.name)
  private val cleanupTasks = CleanupTasks()

  /** Path of the dump file on the device. */
  @Volatile
  private var remoteDeviceFilePath: String? = null

  /** Whether `am dumpheap -b png` should be requested. */
  @Volatile
  private var dumpBitmaps = false

  /**
   * In PID mode, the pid is passed to am as its decimal string.
   */
  private val dumpTarget: String = when (val target = options.target) {
    is CaptureTarget.Process -> target.name
    is CaptureTarget.Pid -> target.pid.toString()
  }

  private val targetLabel: String = when (val target = options.target) {
    is CaptureTarget.Process -> "Process '${target.name}'"
    is CaptureTarget.Pid -> "PID ${target.pid}"
  }

  override suspend fun setUpDevice() {
    withContext(dispatcher) {
      // API 29+ is required for "am dumpheap".
      val apiLevel = deviceConnection.getSdkVersion().majorVersion
      if (apiLevel < 29) {
        throw RecordingException(
          FailureReason.HEAP_DUMP_FAILED,
          "Heap dump capture requires API 29 or higher, but device '${deviceConnection.deviceId}' " +
          "runs API $apiLevel."
        )
      }

      // Bitmap dumping is only requested on API 35+.
      dumpBitmaps = apiLevel >= 35

      // The target process must be running.
      if (isTargetProcessRunning()) {
        // This exits only the withContext block, which ends setUpDevice successfully.
        return@withContext
      }

      // PID mode doesn't check installation. Otherwise, validate the package is installed.
      if (options.target is CaptureTarget.Pid) {
        throw RecordingException(
          FailureReason.PACKAGE_NOT_RUNNING,
          "$targetLabel is not running on device '${deviceConnection.deviceId}'."
        )
      } else {
        // This throws PACKAGE_NOT_FOUND when the package is missing. Otherwise execution falls
        // through to the not-running error.
        validatePackageInstalled()
        throw RecordingException(
          FailureReason.PACKAGE_NOT_RUNNING,
          "Package '$dumpTarget' is not running on device '${deviceConnection.deviceId}'. " +
          "Please start the application before capturing a heap dump."
        )
      }
    }
  }

  override suspend fun startActivity() {
    // Dumping heap is a synchronous process, starting an activity is not required.
  }

  override suspend fun captureTrace() {
    withContext(dispatcher) {
      // Register rollback before the call.
      val tempRemotePath = newDeviceTempDumpPath()
      remoteDeviceFilePath = tempRemotePath
      // The rollback is registered before the dump starts, so a partial file is removed even when
      // the dump fails, times out or is cancelled.
      cleanupTasks.add { deleteRemoteDumpFileIfPresent() }

      val forceGcFlag = if (options.runGcBeforeDump) "-g " else ""
      val dumpBitmapsFlag = if (dumpBitmaps) "-b png " else ""
      // With GC and bitmaps enabled this gives, for example, am dumpheap -g -b png 'com.example'
      // '/data/local/tmp/heapdump_com.example_1a2b3c4d.hprof'.
      val command = "am dumpheap $forceGcFlag${dumpBitmapsFlag}" +
                    "'${AdbLibUtils.escapeShell(dumpTarget)}' " +
                    "'${AdbLibUtils.escapeShell(tempRemotePath)}'"
      logger.info("Executing heap dump command on device %s: %s", deviceConnection.deviceId, command)

      // Run dumpheap, polling in parallel so a mid-dump crash is caught early.
      // POLL_INTERVAL is short so crash detection is fast.
      val POLL_INTERVAL = 250 .toDuration(DurationUnit.MILLISECONDS)

      // Wait before interrupting once a crash is confirmed.
      val PROCESS_EXIT_GRACE_PERIOD = 500 .toDuration(DurationUnit.MILLISECONDS)

      // The timeout is converted to a Kotlin Duration at millisecond precision.
      val timeoutMillis = options.timeout.toMillis().toDuration(DurationUnit.MILLISECONDS)

      // The block yields null only on timeout, and `== true` turns that into false. Any
      // RecordingException thrown inside propagates instead of counting as a timeout.
      val completed = withTimeoutOrNull(timeoutMillis) {
        val amOutput = coroutineScope {
          val pollJob = launch {
            while (true) {
              delay(POLL_INTERVAL)
              // Only a dead process cancels the scope — never interrupt on a check error.
              if (isTargetProcessConfirmedDead()) {
                delay(PROCESS_EXIT_GRACE_PERIOD) // Let the process exit fully before interrupting
                // Throwing here fails the enclosing coroutineScope, which cancels the running
                // executeBinary call, and the scope then rethrows this RecordingException instead
                // of waiting for am to return.
                throw targetProcessCrashed()
              }
            }
          }
          try {
            deviceConnection.executeBinary(command, setOf(0))
          } catch (exception: Exception) {
            // Cancellation must pass through unchanged, whether it comes from the timeout or from
            // the poll job's crash. Otherwise it would be reported as an am failure.
            if (exception is CancellationException) throw exception
            // If the process died mid-dump, surface the crash instead of the raw abort.
            if (isTargetProcessConfirmedDead()) {
              throw targetProcessCrashed()
            }
            val message = exception.messageOrTypeName()
            checkForKnownAmErrors(message, exception)
            throw RecordingException(
              FailureReason.HEAP_DUMP_FAILED,
              "am dumpheap execution failed on device '${deviceConnection.deviceId}': $message",
              exception
            )
          } finally {
            // The poll loop never ends on its own, so coroutineScope would never return unless it
            // is cancelled here.
            pollJob.cancel()
          }
        }
        // am can exit successfully and still print an error, so its output is checked on success
        // too.
        checkForKnownAmErrors(amOutput)
        true
      } == true

      if (!completed) {
        throw RecordingException(
          FailureReason.NO_RESULT_FOUND,
          "Heap dump was not completed on device within ${options.timeout.seconds}s timeout."
        )
      }

      // am dumpheap returned success but wrote no file.
      if (!deviceConnection.isFilePresent(tempRemotePath)) {
        throw RecordingException(
          FailureReason.NO_RESULT_FOUND,
          "am dumpheap finished but wrote no heap dump file at '$tempRemotePath'."
        )
      }

      logger.info("Heap dump successfully created on device at %s", tempRemotePath)
    }
  }

  override suspend fun retrieveTrace(localOutputDir: File): File {
    return withContext(dispatcher) {
      // This is null when captureTrace never set a path or the file was already deleted.
      val remotePath = remoteDeviceFilePath ?: throw RecordingException(
        FailureReason.NO_RESULT_FOUND, "No heap dump file was recorded on the device."
      )
      val localFile = options.destinationFile
      // Ensure the output directory exists.
      localFile.absoluteFile.parentFile?.mkdirs()

      try {
        try {
          logger.info("Pulling heap dump artifact from device %s:%s to %s", deviceConnection.deviceId, remotePath, localFile.absolutePath)
          deviceConnection.pullFile(remotePath, localFile.toPath())
        }
        catch (exception: Exception) {
          // The partial local file is removed on every failure, including cancellation, before the
          // exception propagates.
          localFile.delete()
          if (exception is CancellationException) throw exception
          logger.error(exception, "Failed to pull heap dump from device")
          throw RecordingException(
            FailureReason.NO_RESULT_FOUND,
            "Failed to pull heap dump from device to '${localFile.absolutePath}': ${exception.messageOrTypeName()}",
            exception
          )
        }
      }
      finally {
        // Clean up remote device heap dump so it persists no longer than necessary.
        deleteRemoteDumpFileIfPresent()
      }

      // A pull can succeed yet leave no file or an empty one. A zero-length file is rejected so
      // callers never receive an empty dump.
      if (!localFile.isFile || localFile.length() == 0L) {
        localFile.delete()
        throw RecordingException(
          FailureReason.NO_RESULT_FOUND,
          "Retrieved heap dump file at '${localFile.absolutePath}' is empty or missing."
        )
      }

      logger.info("Heap dump successfully retrieved: %s (%d bytes)", localFile.absolutePath, localFile.length())
      localFile
    }
  }

  override suspend fun stop() {
    // There is no persistent "heap dumping" process to stop.
  }

  override suspend fun cleanup() {
    // Non-cancellable: a cancellation must still roll back changes on the device.
    withContext(NonCancellable + dispatcher) {
      cleanupTasks.run()
    }
  }

  // Best-effort purge of the dump on the device; invariant: remoteDeviceFilePath is non-null only
  // if a dump has been initiated/requested and has yet to be retrieved.
  private suspend fun deleteRemoteDumpFileIfPresent() {
    val remotePath = remoteDeviceFilePath ?: return
    // NonCancellable lets the delete run even when the caller is already cancelled. This function
    // runs both from the finally in retrieveTrace and from cleanupTasks.
    withContext(NonCancellable) {
      try {
        deviceConnection.deleteFile(remotePath, missingOk = true)
      } catch (exception: CancellationException) {
        throw exception
      } catch (exception: Exception) {
        // Best-effort cleanup.
      }
      // The path is cleared even when the delete failed, so a second call is a no-op and
      // retrieveTrace reports no recorded dump.
      remoteDeviceFilePath = null
    }
  }

  // Target-unique temp file path on the device.
  private fun newDeviceTempDumpPath(): String {
    // Keep only filesystem-safe characters; PID targets are unaffected.
    val safeTargetName = UNSAFE_FILE_NAME_CHARS.replace(dumpTarget, "_")
    // This is the first 8 hex characters of a random UUID, so repeated dumps of one target don't
    // collide.
    val uniqueSuffix = UUID.randomUUID().toString().take(8)
    return "/data/local/tmp/heapdump_${safeTargetName}_$uniqueSuffix.hprof"
  }

  private fun targetProcessCrashed() = RecordingException(
    FailureReason.TARGET_PROCESS_CRASHED,
    "$targetLabel crashed or terminated during heap dump."
  )

  /**
   * A null or blank message falls back to the exception's simple class name.
   */
  private fun Exception.messageOrTypeName(): String = message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName

  /** True when the target process is running. */
  private suspend fun isTargetProcessRunning(): Boolean = if (options.target is CaptureTarget.Pid) {
    val command = "test -d /proc/${(options.target as CaptureTarget.Pid).pid} " +
                  "&& echo 'running' || echo 'dead'"
    // Only an exact "dead" counts as not running. Any other output counts as running.
    deviceConnection.executeBinary(command).trim() != "dead"
  } else {
    deviceConnection.isPackageRunning(dumpTarget)
  }

  /** True when the process is confirmed dead; inconclusive is treated as alive (no false crash). */
  private suspend fun isTargetProcessConfirmedDead(): Boolean = try {
    !isTargetProcessRunning()
  } catch (exception: CancellationException) {
    throw exception
  } catch (_: Exception) {
    // A failed check counts as alive, so a transient adb error never produces a false crash
    // report.
    false
  }

  /** Validates the base package (without the `:process` suffix) is installed. */
  private suspend fun validatePackageInstalled() {
    // For example, "com.example:remote" becomes "com.example". A name without ':' is kept whole.
    val basePackageName = dumpTarget.substringBefore(':')
    val isInstalled = try {
      deviceConnection.getApkPath(basePackageName) != null
    }
    catch (exception: CancellationException) {
      throw exception
    }
    catch (_: Exception) {
      // A failed lookup is treated as not installed and reported as PACKAGE_NOT_FOUND.
      false
    }
    if (!isInstalled) {
      throw RecordingException(
        FailureReason.PACKAGE_NOT_FOUND,
        "Package '$dumpTarget' is not installed on device '${deviceConnection.deviceId}'."
      )
    }
  }

  /**
   * Map a known `am dumpheap` error to a named failure reason.
   * @throws RecordingException on known errors
   */
  private fun checkForKnownAmErrors(output: String, cause: Throwable? = null) {
    val trimmedOutput = output.trim()
    // Checks run from specific to generic and the first match throws. The line-start "Error:" scan
    // must stay last.
    if (trimmedOutput.contains("not debuggable", ignoreCase = true)) {
      throw RecordingException(
        FailureReason.NON_DEBUGGABLE_PROCESS,
        "$targetLabel is not debuggable. Heap dump capture requires a debuggable application.",
        cause
      )
    }
    if (trimmedOutput.contains("Unknown process", ignoreCase = true)) {
      throw RecordingException(
        FailureReason.HEAP_DUMP_FAILED,
        "$targetLabel is not an app process. Heap dump capture requires a Java/ART app process.",
        cause
      )
    }
    if (trimmedOutput.contains("No such process", ignoreCase = true) ||
        trimmedOutput.contains("Process not found", ignoreCase = true) ||
        trimmedOutput.contains("Process does not exist", ignoreCase = true) ||
        trimmedOutput.contains("Can't find process", ignoreCase = true)) {
      throw RecordingException(
        FailureReason.PACKAGE_NOT_RUNNING,
        "$targetLabel is not running on device '${deviceConnection.deviceId}'.",
        cause
      )
    }
    if (trimmedOutput.contains("No space left", ignoreCase = true) ||
        trimmedOutput.contains("insufficient storage", ignoreCase = true)) {
      throw RecordingException(
        FailureReason.HEAP_DUMP_FAILED,
        "Failed to capture heap dump: insufficient storage on device.",
        cause
      )
    }
    if (trimmedOutput.contains("Permission denied", ignoreCase = true)) {
      throw RecordingException(
        FailureReason.HEAP_DUMP_FAILED,
        "Failed to capture heap dump: permission denied.",
        cause
      )
    }
    // only matches error tokens at a line start to avoid false positives on dump output.
    val errorLine = trimmedOutput.lineSequence()
      .map { it.trim() }
      .find { it.startsWith("Error:", ignoreCase = true) }
    if (errorLine != null) {
      throw RecordingException(
        FailureReason.HEAP_DUMP_FAILED,
        "am dumpheap failed with error: $errorLine",
        cause
      )
    }
  }
}
