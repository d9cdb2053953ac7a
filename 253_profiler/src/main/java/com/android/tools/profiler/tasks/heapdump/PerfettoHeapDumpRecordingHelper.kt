package com.android.tools.profiler.tasks.heapdump

import com.android.tools.profiler.core.CleanupTasks
import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelper
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.tasks.system.PerfettoConfig
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import perfetto.protos.TraceConfigOuterClass

/**
 * [RecordingHelper] that captures a Java heap dump via a Perfetto session.
 */
class PerfettoHeapDumpRecordingHelper(
  private val deviceConnection: DeviceConnection,
  private val options: HeapDumpCaptureOptions,
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : RecordingHelper {

  /**
   * The constructor fails on any capture type other than PERFETTO.
   */
  init {
    require(options.type == HeapDumpType.PERFETTO) {
      "Not a Perfetto heap dump: ${options.type}"
    }
  }

  private val logger = ProfilerLogManager.getLogger(PerfettoHeapDumpRecordingHelper::class.java)
  private val cleanupTasks = CleanupTasks()
  private val target = HeapDumpTarget(deviceConnection, options.target)

  /**
   * How long to wait for a heap dump to complete: the requested timeout, capped at
   * [MAX_TIMEOUT].
   */
  private val timeout = minOf(
    options.timeout.seconds.toDuration(DurationUnit.SECONDS) +
    options.timeout.nano.toDuration(DurationUnit.NANOSECONDS),
    MAX_TIMEOUT
  )

  /** Trace path on the device where perfetto wrote (or will write) the heap dump. */
  @Volatile private var remoteTracePath: String? = null
  /** PID of the `perfetto` client process driving the in-progress dump, for teardown on cancel. */
  @Volatile private var perfettoPid: Int? = null

  override suspend fun setUpDevice(): Unit = withContext(dispatcher) {
    val apiLevel = deviceConnection.getSdkVersion().majorVersion
    if (apiLevel < MIN_API_LEVEL) {
      throw RecordingException(
        FailureReason.HEAP_DUMP_FAILED,
        "Perfetto heap dumps require API $MIN_API_LEVEL or higher, but device '" +
          "${deviceConnection.deviceId}' runs API $apiLevel."
      )
    }
    target.checkRunning()

    // On user builds the target app must be profileable from the shell or debuggable.
    if (deviceConnection.getBuildType().lowercase() == USER_BUILD_TYPE) {
      checkProfileableOrDebuggable()
    }
  }

  override suspend fun startActivity() {
    // Nothing to do: the target app is expected to already be running (see `setUpDevice`).
  }

  override suspend fun startTrace() {
    // Nothing to do here, the Perfetto session is started in `awaitTrace` (see below)
  }

  override suspend fun awaitTrace(): Unit = withContext(dispatcher) {
    val path = newDeviceTracePath("heapdump-${target.safeName}")
    // Stored before perfetto starts, so cleanup can still delete a partial file if the start fails
    // or is cancelled.
    remoteTracePath = path

    // On cleanup, first stop perfetto, then delete the partial trace.
    cleanupTasks.add {
      // Perfetto is stopped first so it is no longer writing to the file when the file is deleted.
      stopPerfetto()
      deleteRemoteTraceIfPresent()
    }

    val pid = try {
      // Only wait for the data sources to start on API 33 and above.
      val waitForDataSourcesStarted = deviceConnection.getSdkVersion().majorVersion >= 33
      deviceConnection.startPerfettoInBackground(
        heapDumpTraceConfig(),
        path,
        waitForDataSourcesStarted
      )
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown as is instead of being reported as a start failure.
      throw e
    }
    catch (e: Exception) {
      throw RecordingException(
        FailureReason.HEAP_DUMP_FAILED,
        "Failed to start perfetto on device '${deviceConnection.deviceId}': " +
          HeapDumpUtils.messageOrTypeName(e),
        e
      )
    }
    // Kept so that stop() or cleanup can terminate perfetto if the wait is abandoned.
    perfettoPid = pid
    logger.info(
      "Recording Perfetto heap dump of %s into %s on device %s (perfetto PID %d)",
      target.name,
      path,
      deviceConnection.deviceId,
      pid
    )

    // Wait for one heapdump.
    val finished = withTimeoutOrNull(timeout) {
      try {
        waitForExit(pid)
      }
      catch (e: CancellationException) {
        // Rethrowing lets the timeout's own cancellation reach withTimeoutOrNull, which turns it
        // into null; a caller's cancellation also passes through without being wrapped in a
        // RecordingException.
        throw e
      }
      catch (e: Exception) {
        throw RecordingException(
          FailureReason.HEAP_DUMP_FAILED,
          "Failed to wait for perfetto on device '${deviceConnection.deviceId}': " +
            HeapDumpUtils.messageOrTypeName(e),
          e
        )
      }
      // The block yields a non-null value, so a null from withTimeoutOrNull can only mean the
      // timeout expired.
      true
    } ?: throw RecordingException(
      FailureReason.NO_RESULT_FOUND,
      "Heap dump was not completed on device within " +
        "${timeout.inWholeSeconds}s timeout."
    )
    // If perfetto exits, no perfetto process is running.
    perfettoPid = null

    // A null size means no file was written, and zero bytes means perfetto ran but recorded
    // nothing. The two cases report different failure reasons.
    val sizeAfter = deviceConnection.getFileSize(path)
    if (sizeAfter == null) {
      throw RecordingException(
        FailureReason.NO_RESULT_FOUND,
        "perfetto finished but wrote no trace file at '$path'."
      )
    } else if (sizeAfter == 0L) {
      throw RecordingException(
        FailureReason.HEAP_DUMP_FAILED,
        "Perfetto exited without recording a heap dump on device '" +
          "${deviceConnection.deviceId}'. Run 'adb -s ${deviceConnection.deviceId} logcat -d " +
          "-s perfetto' to see why."
      )
    }
  }

  override suspend fun retrieveTrace(localOutputDir: File): File = withContext(dispatcher) {
    val remotePath = remoteTracePath ?: throw RecordingException(
      FailureReason.NO_RESULT_FOUND,
      "No heap dump was recorded on the device."
    )
    // The remote file is deleted through deleteRemoteTraceIfPresent, which also clears
    // remoteTracePath.
    HeapDumpUtils.pullHeapDump(
      deviceConnection,
      remotePath,
      options.destinationFile,
      logger,
      deleteRemoteFile = { deleteRemoteTraceIfPresent() }
    )
  }

  /**
   * Only ends perfetto; the trace file stays on the device until retrieval or cleanup.
   */
  override suspend fun stop() = stopPerfetto()

  override suspend fun cleanup() {
    // Cleanup must run even when the recording was cancelled.
    withContext(NonCancellable + dispatcher) {
      cleanupTasks.run()
    }
  }

  /**
   * Checks the target app is profileable or debuggable, as required on user builds. Throws a
   * [RecordingException] otherwise.
   */
  private suspend fun checkProfileableOrDebuggable() {
    val pids: List<Int>
    val eligible: Set<Int>
    try {
      pids = target.pids()
      eligible = deviceConnection.getProfileableOrDebuggablePids()
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      throw RecordingException(
        FailureReason.HEAP_DUMP_FAILED,
        "Couldn't tell whether ${target.label} is profileable or debuggable: " +
          HeapDumpUtils.messageOrTypeName(e),
        e
      )
    }
    // An empty PID list is reported as not running rather than as not profileable.
    if (pids.isEmpty()) {
      throw RecordingException(
        FailureReason.PACKAGE_NOT_RUNNING,
        "${target.label} is not running on device '${deviceConnection.deviceId}'."
      )
    }
    // One eligible PID is enough for the whole target.
    if (pids.none { it in eligible }) {
      throw RecordingException(
        FailureReason.NON_DEBUGGABLE_PROCESS,
          "${target.label} is not a profileable or debuggable app process. Perfetto heap dumps " +
          "require an app that is profileable from the shell " +
          "(<profileable android:shell=\"true\"/>) or debuggable, unless the device runs a " +
          "userdebug or eng build."
      )
    }
  }

  /** The heap dump trace config, limited to [options.target]'s pid or process name. */
  private fun heapDumpTraceConfig(): TraceConfigOuterClass.TraceConfig {
    // Only one of processName and pid is set, depending on the target variant. Any other variant
    // leaves both null.
    val processName = (options.target as? CaptureTarget.Process)?.name
    val pid = (options.target as? CaptureTarget.Pid)?.pid
    // The device-side session runs for the timeout plus a margin.
    val duration = (timeout + DEVICE_STOP_TIMEOUT_MARGIN).toJavaDuration()
    return PerfettoConfig.createJavaHeapDumpTraceConfig(processName, pid, duration)
  }

  /** A fresh path under [DEVICE_TRACE_DIR] on the device. */
  private fun newDeviceTracePath(prefix: String): String {
    // The first 8 characters of a random UUID keep paths from repeated dumps of the same target
    // distinct.
    val token = UUID.randomUUID().toString().take(8)
    return "$DEVICE_TRACE_DIR/$prefix-$token.perfetto"
  }

  /**
   * Suspends while the process with this [pid] is still running, polling [deviceConnection].
   */
  private suspend fun waitForExit(pid: Int) {
    // Polls every 250 ms and returns at once if the process has already exited.
    while (deviceConnection.isProcessRunning(pid)) {
      delay(250.milliseconds)
    }
  }

  /**
   * Terminates the in-progress dump's `perfetto` process, waiting briefly for it to exit before
   * force-killing it. No-op if not started yet
   */
  private suspend fun stopPerfetto() {
    val pid = perfettoPid ?: return
    // Once started, teardown runs to completion even if the caller is being cancelled.
    withContext(NonCancellable) {
      try {
        deviceConnection.terminateProcess(pid)
        // A null result means the process was still running after PERFETTO_STOP_TIMEOUT.
        if (withTimeoutOrNull(PERFETTO_STOP_TIMEOUT) { waitForExit(pid) } == null) {
          deviceConnection.forceKillProcess(pid)
        }
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (_: Exception) {
        // Best effort: the process may have already ended.
      }
      // Cleared even when teardown failed, so later stop or cleanup calls return at once.
      perfettoPid = null
    }
  }

  /** Deletes the remote trace file, if there is one. */
  private suspend fun deleteRemoteTraceIfPresent() {
    val path = remoteTracePath ?: return
    withContext(NonCancellable) {
      try {
        deviceConnection.deleteFile(path, true)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (_: Exception) {
        // Best effort
      }
      // Cleared even if the delete failed, so a later retrieveTrace fails with NO_RESULT_FOUND
      // instead of pulling a missing file.
      remoteTracePath = null
    }
  }

  companion object {
    /** Trace directory on the device for perfetto output. */
    private const val DEVICE_TRACE_DIR = "/data/misc/perfetto-traces"

    /** Minimum device API level for Perfetto heap dumps. */
    private const val MIN_API_LEVEL = 31

    /** Build type on which the target app must be profileable or debuggable. */
    private const val USER_BUILD_TYPE = "user"

    /**
     * Upper bound on how long we wait for a heap dump, regardless of the requested timeout.
     */
    private val MAX_TIMEOUT = 120.seconds

    /** Slack beyond the requested timeout for the device-side perfetto session duration. */
    private val DEVICE_STOP_TIMEOUT_MARGIN = 10.seconds

    /** How long to wait after stopping `perfetto` before force-killing it. */
    private val PERFETTO_STOP_TIMEOUT = 5.seconds
  }
}
