package com.android.tools.profiler.tasks.art

import com.android.sdklib.AndroidApiLevel
import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelperBase
import com.android.tools.profiler.core.checkPidsProfileableOrDebuggable
import com.android.tools.profiler.core.nonProfileableMessage
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.deviceconnection.ProcessNotProfileableException
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.utils.runCatchingCancellable
import com.android.utils.ILogger
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Records an ART method trace (`.trace` file) from an app on a device, either by starting tracing
 * on the app that is already running or by relaunching the app with tracing enabled.
 *
 * Requires API 29 or higher.
 *
 * **Singleton contract:** no two recordings may be active at the same time.
 *
 * Call [startRecording], then [stop] to resolve the returned [Deferred], then [retrieveTrace] to
 * pull the trace from the device.
 */
class ArtTraceRecordingHelper(
    deviceConnection: DeviceConnection,
    private val options: ArtTraceCaptureOptions,
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val traceFlushTimeout: Duration = DEFAULT_TRACE_FLUSH_TIMEOUT,
) : RecordingHelperBase(deviceConnection, options.launchTarget, scope, dispatcher) {

  private val logger: ILogger = ProfilerLogManager.getLogger(ArtTraceRecordingHelper::class.java.name)

  /**
   * Example: profileTarget "com.example:remote" gives
   * "/data/local/tmp/art_trace_com.example_remote.trace".
   */
  private val traceFilePathOnDevice: String =
      "/data/local/tmp/art_trace_" + options.profileTarget.replace(':', '_') + ".trace"

  @Volatile private var activeRecording: CompletableDeferred<Unit>? = null

  @Volatile private var activeDestinationFile: File? = null

  @Volatile private var cachedApiLevel: AndroidApiLevel? = null

  /**
   * False when no recording was started or once it has completed, whether it succeeded or failed.
   */
  private val isRecording: Boolean get() = activeRecording?.isActive == true

  override suspend fun setUpDevice() {
    val apiLevel = apiLevel()
    // `error` throws IllegalStateException before any base setup runs.
    if (apiLevel < AndroidApiLevel(MIN_API_LEVEL)) {
      error(
          "Method tracing requires API $MIN_API_LEVEL or higher, but device '${deviceConnection.deviceId}' runs API ${apiLevel.majorVersion}.",
      )
    }
    super.setUpDevice()
  }

  /**
   * Starts recording an ART method trace. The returned [Deferred] resolves when the recording is
   * complete and the trace has been flushed to disk on the device.
   *
   * @param destinationFile The local file to pull the trace to when retrieved.
   * @param settings Whether to record an instrumented or sampled trace.
   * @param launch If true, force-stops the app and relaunches it via [ArtTraceCaptureOptions.launchTarget] so tracing starts at app launch.
   *               If false, begins tracing the app that is already running on the device.
   * @return A [Deferred<Unit>] that resolves when recording is complete.
   */
  suspend fun startRecording(
      destinationFile: File,
      settings: ArtTraceSettings = ArtTraceSettings.Instrumented,
      launch: Boolean = false,
  ): Deferred<Unit> {
    // One recording per helper instance; the second call throws IllegalStateException.
    check(!isRecording) { "A recording is already in progress for ${options.profileTarget}." }
    val target =
        if (launch) {
          options.launchTarget
              ?: throw IllegalArgumentException("Launch target must be specified when launch is true.")
        } else {
          null
        }

    val profilerFlags = buildProfilerFlags(settings)

    // Cleared before starting, so a failed start leaves nothing for `retrieveTrace` to pull.
    activeDestinationFile = null
    // Delete any leftovers from a previous recording with the same path before starting a new one.
    deviceConnection.deleteFile(traceFilePathOnDevice)

    if (target == null) {
      startTraceOnRunningApp(profilerFlags)
    } else {
      // Blank or whitespace-only args count as none.
      val additionalArgs = target.additionalArgs?.trim()?.takeIf { it.isNotEmpty() }
      // Example: with no extra args, Instrumented settings and API 34, this gives `-W
      // --start-profiler '<escaped path>' --streaming --clock-type wall`.
      val flags =
          listOf(
                  // Add -W unless the additional args already contain it.
                  if ("-W" in (additionalArgs?.split(Regex("\\s+")) ?: emptyList())) null else "-W",
                  "--start-profiler '${AdbLibUtils.escapeShell(traceFilePathOnDevice)}'",
                  profilerFlags,
                  additionalArgs,
            )
            .filterNotNull()
            .joinToString(" ")
      // Force-stopping first means the activity starts in a fresh process traced from launch.
      deviceConnection.stopPackage(target.packageName)
      deviceConnection.startActivity(target.packageName, target.activity, flags)
      if (deviceConnection.isPackageRunning(target.packageName)) {
        try {
          checkLaunchedAppIsProfileable(target.packageName)
        } catch (e: Exception) {
          // The trace and app are stopped before the original error is rethrown.
          stopTraceAndApp(target.packageName)
          throw e
        }
      } else {
        stopTraceAndApp(target.packageName)
        error(
            "${target.packageName} isn't running after launch: it crashed during startup, or its main process isn't named ${target.packageName}, which Java tracing doesn't support.",
        )
      }
    }

    // Set after launching so a failed start doesn't silently commit to a pull.
    activeDestinationFile = destinationFile

    val recording = CompletableDeferred<Unit>()
    activeRecording = recording
    val result = CompletableDeferred<Unit>()
    // Callers get a separate Deferred that mirrors `recording`, so completing or cancelling the
    // returned value leaves `activeRecording` untouched; only `stop` and `cleanup` resolve the
    // recording.
    recording.invokeOnCompletion { cause ->
      if (cause == null) {
        result.complete(Unit)
      } else {
        result.completeExceptionally(cause)
      }
    }
    return result
  }

  /**
   * Only `startRecording` can begin a recording; this base-class entry point always throws.
   */
  override suspend fun startTrace(): Unit =
      throw UnsupportedOperationException(
          "ArtTraceRecordingHelper does not support startTrace(); use startRecording() and await the returned Deferred.",
      )

  override suspend fun awaitTrace(): Unit =
      throw UnsupportedOperationException(
          "ArtTraceRecordingHelper does not support awaitTrace(); use startRecording() and await the returned Deferred.",
      )

  override suspend fun stop() {
    // Returns without doing anything when no recording is active, so repeated calls are no-ops.
    val recording = activeRecording?.takeIf { it.isActive } ?: return
    try {
      val processRunning = deviceConnection.isPackageRunning(options.profileTarget)
      if (processRunning) {
        deviceConnection.stopArtTrace(options.profileTarget)
      }
      awaitTraceFlush(processRunning)
      recording.complete(Unit)
    } catch (t: Throwable) {
      // A failed stop clears the destination, so a later `retrieveTrace` fails with "No trace to
      // retrieve" instead of pulling a trace without a trailer.
      activeDestinationFile = null
      recording.completeExceptionally(
          if (t is CancellationException) {
            // Only the deferred sees the wrapped RecordingException; the original Throwable is
            // rethrown so the caller's own cancellation still propagates.
            RecordingException(FailureReason.CANCELLATION, "Recording was cancelled.", t)
          } else {
            t
          },
      )
      throw t
    }
  }

  override suspend fun cleanup() {
    // NonCancellable lets every step run even when the calling coroutine is cancelled. Each step
    // is caught on its own, so one failure does not skip the rest.
    withContext(NonCancellable) {
      // Has no effect if the recording already completed.
      activeRecording?.completeExceptionally(
          RecordingException(FailureReason.CANCELLATION, "Recording cleaned up before completion."),
      )
      activeDestinationFile = null

      runCatchingCancellable { super.cleanup() }.onFailure { logger.warning("Base cleanup failed: %s", it.message) }

      runCatchingCancellable {
            if (deviceConnection.isPackageRunning(options.profileTarget)) {
              deviceConnection.stopArtTrace(options.profileTarget)
            }
          }
          .onFailure { logger.warning("Failed to stop ART trace during cleanup: %s", it.message) }

      runCatchingCancellable { deviceConnection.deleteFile(traceFilePathOnDevice) }
          .onFailure { logger.warning("Failed to delete ART trace file during cleanup: %s", it.message) }
    }
  }

  override suspend fun retrieveTrace(localOutputDir: File): File {
    check(!isRecording) { "Stop the recording before retrieving its trace." }
    val destinationFile =
        activeDestinationFile ?: throw IllegalStateException("No trace to retrieve: start and stop a recording first.")

    destinationFile.absoluteFile.parentFile?.mkdirs()
    try {
      pullTrace(traceFilePathOnDevice, destinationFile)
    } catch (e: Exception) {
      // Deletes the partial local file on every failure, cancellation included.
      destinationFile.delete()
      if (e is CancellationException) throw e
      logger.error(e, "Failed to pull ART trace")
      // RecordingExceptions keep their FailureReason; anything else is wrapped.
      throw if (e is RecordingException) e else Exception("Failed to pull ART trace from the device", e)
    }
    // Cleared only after a successful pull, so a failed pull can be retried while the device file
    // is still there.
    activeDestinationFile = null
    runCatchingCancellable { deviceConnection.deleteFile(traceFilePathOnDevice) }
        .onFailure { logger.warning("Failed to delete ART trace file after pull: %s", it.message) }
    logger.info("Pulled ART trace to %s", destinationFile)

    return destinationFile
  }

  /**
   * Builds the profiler flags used when starting an ART trace: always streaming, with a sampling
   * interval for sampled traces, and wall clock time on API 34+.
   */
  private suspend fun buildProfilerFlags(settings: ArtTraceSettings): String =
      listOf(
              "--streaming",
              (settings as? ArtTraceSettings.Sampled)?.let { "--sampling ${it.intervalUs}" },
              if (apiLevel() >= AndroidApiLevel(34)) "--clock-type wall" else null,
          )
          .filterNotNull()
          .joinToString(" ")

  /**
   * The first call queries the device; later calls reuse the cached level.
   */
  private suspend fun apiLevel(): AndroidApiLevel =
      cachedApiLevel ?: deviceConnection.getSdkVersion().also { cachedApiLevel = it }

  /**
   * Verifies that a launched app runs in a debuggable or profileable process. Skipped below
   * API 31.
   */
  private suspend fun checkLaunchedAppIsProfileable(packageName: String) {
    // Below API 31, launched apps are not checked for being profileable.
    if (apiLevel() < AndroidApiLevel(MIN_API_LEVEL_PROFILEABLE_CHECK)) return
    deviceConnection.checkPidsProfileableOrDebuggable(packageName, "Method traces", FailureReason.UNKNOWN) {
      deviceConnection.getPids(packageName)
    }
  }

  /** Starts tracing on an app already running on the device. */
  private suspend fun startTraceOnRunningApp(flags: String) {
    try {
      deviceConnection.startArtTrace(options.profileTarget, traceFilePathOnDevice, flags)
    } catch (e: ProcessNotProfileableException) {
      throw RecordingException(
          FailureReason.NON_PROFILEABLE_PROCESS,
          nonProfileableMessage(options.profileTarget, "Method traces"),
          e,
      )
    }
  }

  /** Stops any in-flight trace and force-stops [packageName] after a failed launch. */
  private suspend fun stopTraceAndApp(packageName: String) {
    withContext(NonCancellable) {
      runCatchingCancellable { deviceConnection.stopArtTrace(packageName) }
          .onFailure { logger.warning("Failed to stop ART trace after failed launch: %s", it.message) }
      runCatchingCancellable { deviceConnection.stopPackage(packageName) }
          .onFailure { logger.warning("Failed to force-stop package after failed launch: %s", it.message) }
    }
  }

  // Waits for the '*end' trailer that streaming mode writes once tracing stops. If the process
  // isn't running, fails at once; otherwise polls for the trailer until [traceFlushTimeout].
  private suspend fun awaitTraceFlush(processRunning: Boolean) {
    // Checked once before any wait; if the process is gone, this is its only chance to pass.
    if (hasStreamingTrailer()) return
    if (processRunning) {
      // Returns null on timeout; the loop yields Unit once the trailer appears, so a non-null
      // result means the trace is complete. The defaults allow about 100 polls (10 s / 100 ms).
      withTimeoutOrNull(traceFlushTimeout) {
        do {
          delay(POLL_INTERVAL)
        } while (!hasStreamingTrailer())
      }?.let {
        return
      }
    }
    // A missing file counts as 0 bytes.
    val size = deviceConnection.getFileSize(traceFilePathOnDevice) ?: 0L
    // Re-queried after the wait to tell a process that exited mid-flush from one still running
    // without a trailer.
    val stillRunning = processRunning && deviceConnection.isPackageRunning(options.profileTarget)
    val detail =
        when {
          !stillRunning ->
              // NO_RESULT_FOUND also covers an empty trace, e.g. from a process name mismatch.
              "Process ${options.profileTarget} exited before the ART trace was finalized " +
                  "($size bytes on disk), or the app runs in a process not named ${options.profileTarget}."
          size == 0L ->
              "No ART trace data was written within $traceFlushTimeout. The trace file is missing " +
                  "or empty; the app must be debuggable or profileable by shell, and must keep " +
                  "running until the trace is stopped."
          else ->
              "ART trace was not finalized within $traceFlushTimeout " +
                  "($size bytes written without trailer). The app may have restarted during the " +
                  "recording."
        }
    // Every path that reaches this point fails with NO_RESULT_FOUND; only the detail message
    // differs.
    throw RecordingException(FailureReason.NO_RESULT_FOUND, detail)
  }

  /** Whether the streaming trace ends with the `*end\n` trailer written when tracing stops. */
  private suspend fun hasStreamingTrailer(): Boolean =
      deviceConnection.readFileTail(traceFilePathOnDevice, STREAMING_TRAILER.size).contentEquals(STREAMING_TRAILER)

  companion object {
    val DEFAULT_TRACE_FLUSH_TIMEOUT = 10.toDuration(DurationUnit.SECONDS)

    internal val POLL_INTERVAL = 100.toDuration(DurationUnit.MILLISECONDS)

    // Five bytes; `hasStreamingTrailer` compares exactly this many bytes from the end of the file.
    private val STREAMING_TRAILER = "*end\n".toByteArray(Charsets.UTF_8)

    // Lowest API level that supports method tracing.
    private const val MIN_API_LEVEL = 29

    // Lowest API level on which launched apps are checked for being profileable.
    private const val MIN_API_LEVEL_PROFILEABLE_CHECK = 31
  }
}
