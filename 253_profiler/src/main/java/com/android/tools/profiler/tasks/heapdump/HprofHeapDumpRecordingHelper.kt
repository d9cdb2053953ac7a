package com.android.tools.profiler.tasks.heapdump

import com.android.tools.profiler.core.CleanupTasks
import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelper
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.utils.ILogger

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Records HPROF heap dumps using the `am dumpheap` shell command. Delegates workload execution to
 * [HeapDumpTarget] and heap file retrieval to [HeapDumpUtils].
 */
class HprofHeapDumpRecordingHelper(
    private val deviceConnection: DeviceConnection,
    private val options: HeapDumpCaptureOptions,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : RecordingHelper {
  private val logger = ProfilerLogManager.getLogger(HprofHeapDumpRecordingHelper::class.java.name)
  private val cleanupTasks = CleanupTasks()
  private val target = HeapDumpTarget(deviceConnection, options.target)
  /** The temporary on-device file path recorded by [awaitTrace], if any. */
  @Volatile private var remoteDeviceFilePath: String? = null

  /** Whether the ART HPROF dump should include bitmap pixel data (requires API 35+). */
  @Volatile private var dumpBitmaps = false

  init {
    // Fails at construction with IllegalArgumentException rather than at capture time.
    require(options.type == HeapDumpType.HPROF) {
      "Not an HPROF heap dump: ${options.type}"
    }
  }

  /**
   * Verifies the target device supports `am dumpheap` (API 29+) and that the workload is running;
   * supports recording against an already-running workload.
   */
  override suspend fun setUpDevice() =
      withContext(dispatcher) {
        val apiLevel = deviceConnection.getSdkVersion().majorVersion
        if (apiLevel < MIN_API_LEVEL) {
          throw RecordingException(
              FailureReason.HEAP_DUMP_FAILED,
              "Heap dump capture requires API $MIN_API_LEVEL or higher, but device '${deviceConnection.deviceId}' runs API $apiLevel.",
          )
        }
        
        // Read by awaitTrace, so setUpDevice must run first, or bitmaps are never requested.
        dumpBitmaps = apiLevel >= MIN_API_LEVEL_BITMAP_DUMP

        target.checkRunning()
      }

  /** Heap dumps run against an already-running workload; there is no activity or trace to start. */
  override suspend fun startActivity() = Unit

  /** Heap dumps run against an already-running workload; there is no activity or trace to start. */
  override suspend fun startTrace() = Unit

  /**
   * Captures the heap dump to a temporary file on the device using `am dumpheap`.
   * Fails if the target crashes, dies, or returns no dump.
   */
  override suspend fun awaitTrace() =
      withContext(dispatcher) {
        val tempRemotePath = newDeviceTempDumpPath()
        remoteDeviceFilePath = tempRemotePath
        // Registered before the command runs so a timeout, crash or error still removes a partial
        // dump from the device.
        cleanupTasks.add { deleteRemoteDumpFileIfPresent() }

        val gcFlag = if (options.runGcBeforeDump) "-g " else ""
        val bitmapFlag = if (dumpBitmaps) "-b png " else ""
        val escapedTarget = AdbLibUtils.escapeShell(target.name)
        val escapedRemotePath = AdbLibUtils.escapeShell(tempRemotePath)
        // Each flag ends with its own trailing space, so absent flags add nothing. With both set:
        // am dumpheap -g -b png 'name' 'path'.
        val command = "am dumpheap ${gcFlag}${bitmapFlag}'$escapedTarget' '$escapedRemotePath'"
        logger.info(
            "Executing heap dump command on device %s: %s",
            deviceConnection.deviceId,
            command,
        )

        // withTimeoutOrNull yields null on timeout, and "== true" turns that into false.
        // Exceptions thrown inside the block still propagate instead of becoming a timeout.
        val completed =
            withTimeoutOrNull(options.timeout.toMillis().toDuration(DurationUnit.MILLISECONDS)) {
              // On an execution failure, a known message in the error is rethrown with its
              // specific reason first. Only unrecognised failures get the generic HEAP_DUMP_FAILED
              // wrapper.
              val output =
                  target.runWhileMonitoringCrashes(
                      block = { deviceConnection.executeBinary(command, setOf(0)) },
                      onFailure = { error ->
                        val message = HeapDumpUtils.messageOrTypeName(error)
                        checkForKnownAmErrors(message, error)
                        RecordingException(
                            FailureReason.HEAP_DUMP_FAILED,
                            "am dumpheap execution failed on device '${deviceConnection.deviceId}': $message",
                            error,
                        )
                      },
                  )
              // The command can exit with status 0 yet print an error, so its output is checked
              // too.
              checkForKnownAmErrors(output)
              true
            } == true

        if (!completed) {
          throw RecordingException(
              FailureReason.NO_RESULT_FOUND,
              "Heap dump was not completed on device within ${options.timeout.seconds}s timeout.",
          )
        }
        // A run that finishes without error can still leave no file, which would otherwise only
        // fail later at pull time.
        if (!deviceConnection.isFilePresent(tempRemotePath)) {
          throw RecordingException(
              FailureReason.NO_RESULT_FOUND,
              "am dumpheap finished but wrote no heap dump file at '$tempRemotePath'.",
          )
        }
        logger.info("Heap dump successfully created on device at %s", tempRemotePath)
      }

  /**
   * Pulls the on-device heap dump to the local destination file (removing the on-device copy) and
   * returns the local file.
   */
  override suspend fun retrieveTrace(localOutputDir: File): File =
      withContext(dispatcher) {
        val remotePath =
            remoteDeviceFilePath
                ?: throw RecordingException(
                    FailureReason.NO_RESULT_FOUND,
                    "No heap dump file was recorded on the device.",
                )
        HeapDumpUtils.pullHeapDump(
            deviceConnection,
            remotePath,
            options.destinationFile,
            logger,
        ) {
          // Also clears remoteDeviceFilePath, so the cleanup task registered in awaitTrace has
          // nothing left to delete.
          deleteRemoteDumpFileIfPresent()
        }
      }

  /** [awaitTrace] already stopped; heap dump capture needs no separate stop step. */
  override suspend fun stop() = Unit

  /** Runs registered cleanup tasks, deleting any leftover on-device dump file. */
  override suspend fun cleanup() {
    // NonCancellable lets cleanup finish even when the calling coroutine has already been
    // cancelled.
    withContext(NonCancellable + dispatcher) { cleanupTasks.run() }
  }

  /** Best-effort removal of the temporary remote file if one is still tracked. */
  private suspend fun deleteRemoteDumpFileIfPresent() {
    // No tracked path means nothing was created or it was already removed.
    val path = remoteDeviceFilePath ?: return
    withContext(NonCancellable) {
      try {
        deviceConnection.deleteFile(path, true)
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        // Best-effort cleanup.
      }
      // Cleared even if the delete failed, so later calls, such as the cleanup task after a pull,
      // do nothing.
      remoteDeviceFilePath = null
    }
  }

  /** Generates a unique temporary path for the heap dump on the device. */
  private fun newDeviceTempDumpPath(): String {
    // The first 8 hex characters of a random UUID, e.g. heapdump_<safeName>_1a2b3c4d.hprof, keep
    // repeated captures of one target from colliding.
    val suffix = UUID.randomUUID().toString().take(8)
    return "$DEVICE_TEMP_DIR/heapdump_${target.safeName}_$suffix.hprof"
  }

  /** Inspects `am dumpheap` output for known failure conditions and throws a [RecordingException]. */
  private fun checkForKnownAmErrors(
      output: String,
      cause: Throwable? = null,
  ) {
    val normalizedOutput = output.trim()
    val failure =
        when {
          normalizedOutput.contains("not debuggable", ignoreCase = true) ->
              RecordingException(
                  FailureReason.NON_DEBUGGABLE_PROCESS,
                  "${target.label} is not debuggable. Heap dump capture requires a debuggable application.",
                  cause,
              )
          normalizedOutput.contains("Unknown process", ignoreCase = true) ->
              RecordingException(
                  FailureReason.HEAP_DUMP_FAILED,
                  "${target.label} is not an app process. Heap dump capture requires a Java/ART app process.",
                  cause,
              )
          normalizedOutput.contains("No such process", ignoreCase = true) ||
              normalizedOutput.contains("Process not found", ignoreCase = true) ||
              normalizedOutput.contains("Process does not exist", ignoreCase = true) ||
              normalizedOutput.contains("Can't find process", ignoreCase = true) ->
              RecordingException(
                  FailureReason.PACKAGE_NOT_RUNNING,
                  "${target.label} is not running on device '${deviceConnection.deviceId}'.",
                  cause,
              )
          normalizedOutput.contains("No space left", ignoreCase = true) ||
              normalizedOutput.contains("insufficient storage", ignoreCase = true) ->
              RecordingException(
                  FailureReason.HEAP_DUMP_FAILED,
                  "Failed to capture heap dump: insufficient storage on device.",
                  cause,
              )
          normalizedOutput.contains("Permission denied", ignoreCase = true) ->
              RecordingException(
                  FailureReason.HEAP_DUMP_FAILED,
                  "Failed to capture heap dump: permission denied.",
                  cause,
              )
          else -> {
            // Output with no known phrase and no "Error:" line counts as success and returns
            // without throwing. Only the first such line is reported.
            val errorLine =
                normalizedOutput.lineSequence().map(String::trim).firstOrNull {
                  it.startsWith(prefix = "Error:", ignoreCase = true)
                }
                    ?: return
            RecordingException(
                FailureReason.HEAP_DUMP_FAILED,
                "am dumpheap failed with error: $errorLine",
                cause,
            )
          }
        }
    throw failure
  }

  companion object {
    /** On-device directory used as temporary storage for in-progress heap dumps. */
    private const val DEVICE_TEMP_DIR = "/data/local/tmp"

    /** Minimum API level required for `am dumpheap` support. */
    const val MIN_API_LEVEL = 29

    /** Minimum API level for ART HPROF dumps that include bitmap pixel data (`-b png`). */
    private const val MIN_API_LEVEL_BITMAP_DUMP = 35
  }
}
