package com.android.tools.profiler.tasks.heapdump

import com.android.tools.profiler.core.CleanupTasks
import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelper
import com.android.tools.profiler.core.checkPidsProfileableOrDebuggable
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.tasks.system.PerfettoConfig
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import perfetto.protos.TraceConfigOuterClass

/**
 * A [RecordingHelper] for capturing Perfetto java heap dumps on Android.
 *
 * Java hprof via Perfetto is available on API 31 (Android S) or higher.
 */
class PerfettoHeapDumpRecordingHelper(
    private val deviceConnection: DeviceConnection,
    private val options: HeapDumpCaptureOptions,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : RecordingHelper {

    init {
        // Throws IllegalArgumentException at construction for any non-Perfetto heap dump type.
        require(options.type == HeapDumpType.PERFETTO) { "Not a Perfetto heap dump: ${options.type}" }
    }

    private val logger = ProfilerLogManager.getLogger(PerfettoHeapDumpRecordingHelper::class.java.name)

    private val cleanupTasks = CleanupTasks()

    /** Path to a temporary trace file that contains a heap dump on the device. */
    @Volatile private var remoteTracePath: String? = null

    /** PID of the perfetto process. Set while trace is recording. */
    @Volatile private var perfettoPid: Int? = null

    private val target: HeapDumpTarget = HeapDumpTarget(deviceConnection, options.target)

    /**
     * The device-side test timeout is the host timeout plus DEVICE_STOP_TIMEOUT_MARGIN, so the
     * host gives up first. For example, a requested 300 s is capped to 120 s, and the config gets
     * 130 s.
     */
    private fun heapDumpTraceConfig(): TraceConfigOuterClass.TraceConfig =
        PerfettoConfig.createJavaHeapDumpTraceConfig(
            processName = (options.target as? CaptureTarget.Process)?.name,
            processPid = (options.target as? CaptureTarget.Pid)?.pid,
            testTimeout =
                (timeout + DEVICE_STOP_TIMEOUT_MARGIN).toJavaDuration()
        )

    /**
     * The timeout as specified by the [options], capped at [MAX_TIMEOUT].
     */
    private val timeout =
        options.timeout.let { (it.seconds.seconds + it.nano.nanoseconds).coerceAtMost(MAX_TIMEOUT) }

    override suspend fun setUpDevice() {
        withContext(dispatcher) {

            val apiLevel = deviceConnection.getSdkVersion().majorVersion
            if (apiLevel < MIN_API_LEVEL) {
                throw RecordingException(
                    FailureReason.HEAP_DUMP_FAILED,
                    "Perfetto heap dumps require API $MIN_API_LEVEL or higher, but device '${deviceConnection.deviceId}' " +
                            "runs API $apiLevel.",
                )
            }

            // The target must be running before its PIDs are checked for being profileable or
            // debuggable.
            target.checkRunning()
            deviceConnection.checkPidsProfileableOrDebuggable(
                targetLabel = target.label,
                taskName = "Perfetto heap dumps",
                failureReason = FailureReason.HEAP_DUMP_FAILED,
                pids = { target.pids() },
            )
        }
    }

    /** Perfetto recording doesn't need to launch the App. */
    override suspend fun startActivity() {}

    /** In this recording flow, the trace is started in [awaitTrace]. */
    override suspend fun startTrace() {}

    override suspend fun awaitTrace() {
        withContext(dispatcher) {
            val traceFilePath = newDeviceTracePath("heapdump-${target.safeName}")
            // Set before the cleanup task is registered, because deleteRemoteTraceIfPresent reads
            // this field.
            remoteTracePath = traceFilePath

            // From here on, remove the temporary perfetto trace file on the device on cleanup.
            cleanupTasks.add { deleteRemoteTraceIfPresent() }

            val pid =
                try {
                    // Waiting for data sources is requested only on API 33 or higher. On API 31–32
                    // perfetto starts without it.
                    val waitForDataSources = deviceConnection.getSdkVersion().majorVersion >= 33
                    deviceConnection.startPerfettoInBackground(
                        textProtoConfig = heapDumpTraceConfig(),
                        outputPath = traceFilePath,
                        waitForDataSources = waitForDataSources,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    throw RecordingException(
                        FailureReason.HEAP_DUMP_FAILED,
                        "Failed to start perfetto on device '${deviceConnection.deviceId}': ${HeapDumpUtils.messageOrTypeName(e)}",
                        e,
                    )
                }
            perfettoPid = pid
            logger.info(
                "Recording Perfetto heap dump of %s into %s on device %s (perfetto PID %d)",
                target.name,
                traceFilePath,
                deviceConnection.deviceId,
                pid
            )

            // Wait for perfetto to exit, then check that the output file has been written.
            val completed =
                withTimeoutOrNull(timeout) {
                    // The block yields true only once perfetto has exited. withTimeoutOrNull
                    // returns null on timeout, and `== true` turns that into false.
                    waitForExit(pid)
                    true
                } == true

            // On timeout perfettoPid stays set, so a later stop() can still terminate the process.
            if (!completed) {
                throw RecordingException(
                    FailureReason.NO_RESULT_FOUND,
                    "Heap dump was not completed on device within ${timeout.inWholeSeconds}s timeout.",
                )
            }

            // Perfetto has exited, no need for cleanup as it is no longer running.
            perfettoPid = null
            val size = deviceConnection.getFileSize(traceFilePath)

            // A missing file (null) and an empty file (0 bytes) are reported with different
            // failure reasons.
            if (size == null) {
                throw RecordingException(
                    FailureReason.NO_RESULT_FOUND,
                    "perfetto finished but wrote no trace file at '$traceFilePath'."
                )
            } else if (size == 0L) {
                throw RecordingException(
                    FailureReason.HEAP_DUMP_FAILED,
                    "Perfetto exited without recording a heap dump on device '${deviceConnection.deviceId}'. " +
                            "Run 'adb -s ${deviceConnection.deviceId} logcat -d -s perfetto' to see why.",
                )
            }
        }
    }

    override suspend fun retrieveTrace(localOutputDir: File): File {
        return withContext(dispatcher) {
            // remoteTracePath is null if awaitTrace never ran or the file was already deleted.
            val traceFilePath =
                remoteTracePath
                    ?: throw RecordingException(
                        FailureReason.NO_RESULT_FOUND,
                        "No heap dump was recorded on the device."
                    )

            HeapDumpUtils.pullHeapDump(
                deviceConnection,
                traceFilePath,
                options.destinationFile,
                logger,
                { deleteRemoteTraceIfPresent() }
            )
        }
    }

    override suspend fun stop() {
        stopPerfetto()
    }

    override suspend fun cleanup() {
        // Use NonCancellable to ensure cleanup tasks complete even if cancelled.
        withContext(NonCancellable + dispatcher) { cleanupTasks.run() }
    }

    /**
     * Yields, e.g., "/data/misc/perfetto-traces/heapdump-<safeName>-1a2b3c4d.perfetto", using the
     * first 8 characters of a random UUID.
     */
    private fun newDeviceTracePath(prefix: String): String =
        "$DEVICE_TRACE_DIR/$prefix-${UUID.randomUUID().toString().take(8)}.perfetto"

    /**
     * Waits until the given process exits, polling every 250 ms.
     *
     * Must be cancelled by the caller (via `withTimeout`) if the process does not exit naturally.
     */
    private suspend fun waitForExit(pid: Int) {
        // delay is the cancellation point that lets an outer timeout end this loop.
        while (deviceConnection.isProcessRunning(pid)) {
            delay(250.milliseconds)
        }
    }

    /** Asks perfetto to terminate and force-kills it if it doesn't exit within [PERFETTO_STOP_TIMEOUT]. */
    private suspend fun stopPerfetto() {
        // perfettoPid is null before start and after a normal exit, so stop() is then a no-op.
        val pid = perfettoPid ?: return
        // NonCancellable lets terminate and force-kill run to completion even if the caller is
        // being cancelled.
        withContext(NonCancellable) {
            try {
                deviceConnection.terminateProcess(pid)
                // Null means perfetto was still running after PERFETTO_STOP_TIMEOUT.
                if (withTimeoutOrNull(PERFETTO_STOP_TIMEOUT) { waitForExit(pid) } == null) {
                    deviceConnection.forceKillProcess(pid)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures to stop perfetto are ignored.
            }
            // Cleared even when stopping threw, so stop() never retries the same PID.
            perfettoPid = null
        }
    }

    /** Deletes the temporary trace file on the device, if one was recorded. */
    private suspend fun deleteRemoteTraceIfPresent() {
        // Null once the file was pulled and deleted or already removed, so repeated calls from
        // cleanup and pull do nothing.
        val path = remoteTracePath ?: return
        withContext(NonCancellable) {
            try {
                deviceConnection.deleteFile(path, true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures to delete the trace file are ignored.
            }
            // Cleared even if deletion failed. A later retrieveTrace then fails with
            // NO_RESULT_FOUND.
            remoteTracePath = null
        }
    }

    companion object {

        /**
         * Directory on the device where temporary perfetto trace files are saved.
         */
        private const val DEVICE_TRACE_DIR = "/data/misc/perfetto-traces"

        /** Perfetto heap dumps are only supported on devices running Android 12 or higher. */
        private const val MIN_API_LEVEL = 31

        /**
         * A safety margin duration on top of [HeapDumpCaptureOptions.timeout], used for the
         * test timeout in the perfetto configuration.
         */
        private val DEVICE_STOP_TIMEOUT_MARGIN: Duration = 10.seconds

        /** Max allowed duration of a heap dump recording. */
        private val MAX_TIMEOUT: Duration = 120.seconds

        /**
         * Timeout to wait for perfetto to exit after it was asked to terminate on [stop];
         * after that it is force-killed.
         */
        private val PERFETTO_STOP_TIMEOUT: Duration = 5.seconds
    }
}
