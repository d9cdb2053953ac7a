/*
 * Records a native allocation trace by running Perfetto on the device with a heapprofd config
 * aimed at the chosen process, then pulling the trace file to the host. The overridden phase
 * methods share the `perfetto` state, the device trace path and the terminate flag. `startTrace`
 * must come before `awaitTrace`, and `retrieveTrace` only works once `startTrace` has set a trace
 * path. `stop`, `retrieveTrace` and `cleanup` read the Perfetto state to decide whether a
 * terminate or kill is still needed. The device trace file is deleted before each new start, after
 * each pull and at cleanup.
 */
package com.android.tools.profiler.tasks.nativeallocations

import com.android.sdklib.AndroidApiLevel
import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.LaunchTarget
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelperBase
import com.android.tools.profiler.core.checkPidsProfileableOrDebuggable
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.tasks.system.PerfettoProcessState
import com.android.tools.profiler.utils.runCatchingCancellable
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Records a native allocation trace using a heapprofd data source in Perfetto.
 *
 * [perfetto] holds the Perfetto process state that the phase methods ([awaitTrace], [stop], [cleanup])
 * rely on rather than on their own bookkeeping about what has been executed.
 */
class HeapprofdRecordingHelper(
    deviceConnection: DeviceConnection,
    private val options: NativeAllocationsCaptureOptions,
    scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) :
    RecordingHelperBase(
        deviceConnection,
        options.launchTarget?.withWaitFlag(),
        scope,
        dispatcher
    ) {
    private val logger = ProfilerLogManager.getLogger(HeapprofdRecordingHelper::class.java.name)

    /** Tracks the Perfetto process from [startTrace] to [awaitTrace], then to [stop]/[cleanup]. */
    internal val perfetto = AtomicReference<PerfettoProcessState>(PerfettoProcessState.NotRunning)

    /** Deduplicates concurrent/repeated Perfetto termination requests. */
    private val terminateSent = AtomicBoolean(false)

    /**
     * Filled by the first apiLevel() call and reused after that, so later phases don't query the
     * device again.
     */
    @Volatile private var cachedApiLevel: AndroidApiLevel? = null

    /** Device path of the current trace file. */
    @Volatile
    private var remoteTracePath: String? = null

    /** Set when [awaitLaunch] must verify that the launched process is running. */
    @Volatile
    private var launchPendingVerification = false

    /**
     * Rejects devices below API 31 before the base setup runs; for example, an API 30 device fails
     * with an IllegalStateException that reports its major version, 30.
     */
    override suspend fun setUpDevice() {
        val apiLevel = apiLevel()
        if (apiLevel < AndroidApiLevel(MIN_API_LEVEL)) {
            throw IllegalStateException(
                "Native allocation recordings require API $MIN_API_LEVEL or " +
                        "higher, but device '${deviceConnection.deviceId}' runs API " +
                        "${apiLevel.majorVersion}."
            )
        }
        super.setUpDevice()
    }

    /**
     * Used when attaching to a process that is already running: it throws a PACKAGE_NOT_RUNNING
     * RecordingException if no PID matches the profile target.
     */
    suspend fun checkCanAttach() {
        checkTargetIsRunningAndProfileable(
            notRunningMessage = "Process '${options.profileTarget}' is not " +
                    "running on device '${deviceConnection.deviceId}'. Start the " +
                    "app before recording its native allocations."
        )
    }

    /**
     * Does nothing for attach recordings, since launchTarget is null when no launch target was
     * given.
     */
    suspend fun stopApp() {
        launchTarget?.let { deviceConnection.stopPackage(it.packageName) }
    }

    override suspend fun startActivity() {
        super.startActivity()
        // Only launched recordings check the target process in awaitLaunch().
        if (launchTarget != null) launchPendingVerification = true
    }

    /**
     * The flag is cleared only after the check passes, so a failed check leaves it set until
     * cleanup() resets it.
     */
    override suspend fun awaitLaunch() {
        super.awaitLaunch()
        if (!launchPendingVerification) return
        val notRunningMessage =
            "Process '${options.profileTarget}' is not running on device " +
                    "'${deviceConnection.deviceId}' after launch."
        checkTargetIsRunningAndProfileable(notRunningMessage)
        launchPendingVerification = false
    }

    /**
     * The compare-and-set from NotRunning to Starting lets only one start proceed; any other state
     * makes a second call fail at once.
     */
    override suspend fun startTrace() {
        if (!perfetto.compareAndSet(
                PerfettoProcessState.NotRunning,
                PerfettoProcessState.Starting,
            )
        ) {
            throw IllegalStateException("A native allocation recording is already in progress.")
        }
        try {
            // Re-arms termination for this new Perfetto process, so stop() can send a terminate
            // request again.
            terminateSent.set(false)
            // Removes any trace file still on the device from a previous recording before a new
            // path replaces it.
            deleteRemoteTraceIfPresent()

            val tracePath = newDeviceTracePath()
            remoteTracePath = tracePath
            // On API 33 and higher, Perfetto is asked to wait for its data sources to start; lower
            // levels skip that wait.
            val waitForDataSources = apiLevel().majorVersion >= 33

            // Cancellation is checked here because the start below is non-cancellable; once it
            // begins, a launched Perfetto's PID is always stored in `perfetto`, so later steps can
            // find it and kill it.
            currentCoroutineContext().ensureActive()
            val pid = withContext(
                NonCancellable
            ) {
                // The timeout still applies inside NonCancellable; if it expires after 40 s, the
                // start fails with an IOException.
                withTimeoutOrNull(PERFETTO_START_TIMEOUT) {
                    deviceConnection
                        .startPerfettoInBackground(traceConfig(), tracePath, waitForDataSources)
                        .also { pid -> perfetto.set(PerfettoProcessState.Running(pid)) }
                } ?: throw IOException(
                        "Perfetto did not start within $PERFETTO_START_TIMEOUT."
                    )
            }

            logger.info(
                "Recording native allocations of %s into %s on device %s " +
                        "(Perfetto PID %d)",
                options.profileTarget,
                tracePath,
                deviceConnection.deviceId,
                pid,
            )

            // Fixed wait for the data sources to start.
            delay(DATA_SOURCES_START_DELAY)
        } finally {
            // This reverts the state only while it is still Starting; once the state is
            // Running(pid), the compare fails and the PID stays available to stop() and cleanup().
            perfetto.compareAndSet(
                PerfettoProcessState.Starting,
                PerfettoProcessState.NotRunning
            )
        }
    }

    /**
     * Suspends until the Perfetto process exits on its own or is terminated by stop().
     */
    override suspend fun awaitTrace() {
        val state = perfetto.get() as? PerfettoProcessState.Running
            ?: throw IllegalStateException("startTrace() must be called before awaitTrace()")
        deviceConnection.waitForProcessExit(state.pid)
        // The compare uses the exact Running object read above, so it does not overwrite a state
        // that a kill has already reset.
        perfetto.compareAndSet(state, PerfettoProcessState.NotRunning)
    }

    override suspend fun stop() {
        val state = perfetto.get() as? PerfettoProcessState.Running ?: return
        // Runs non-cancellable so the terminate request is sent even if the caller is being
        // cancelled.
        withContext(NonCancellable) { terminatePerfetto(state.pid) }
    }

    override suspend fun retrieveTrace(localOutputDir: File): File =
        withContext(dispatcher) {
            val remotePath = remoteTracePath
                ?: throw RecordingException(
                    FailureReason.NO_RESULT_FOUND,
                    "No native allocation recording was made on the device.",
                )
            val deviceId = deviceConnection.deviceId
            try {
                // A Perfetto process still alive at this point has not finished writing the file;
                // it is force-killed and the recording fails with NO_RESULT_FOUND.
                if (killPerfettoIfRunning()) {
                    throw RecordingException(
                        FailureReason.NO_RESULT_FOUND,
                        "Perfetto didn't finish the trace file on device " +
                                "'$deviceId' after it was stopped, so it was killed.",
                    )
                }

                // The local file takes the remote file's name, for example
                // nativeallocations-com_example_app-1a2b3c4d.perfetto inside localOutputDir.
                val localFile = localOutputDir.resolve(File(remotePath).name)
                localFile.absoluteFile.parentFile?.mkdirs()
                try {
                    pullTrace(remotePath, localFile)
                } catch (err: Exception) {
                    // Removes a partly written local file before the error is rethrown.
                    localFile.delete()
                    throw err
                }
                // A zero-length file means Perfetto wrote no trace data, so the empty file is
                // removed and the recording fails.
                if (localFile.length() == 0L) {
                    localFile.delete()
                    throw RecordingException(
                        FailureReason.NO_RESULT_FOUND,
                        "Perfetto exited without recording a trace file on device " +
                                "'$deviceId'. Run 'adb -s $deviceId logcat -d -s perfetto' " +
                                "to see why.",
                    )
                }
                logger.info("Pulled native allocation trace file to %s", localFile)
                localFile
            } finally {
                // deleteRemoteTrace() runs non-cancellable, so the device file is removed on every path.
                deleteRemoteTrace(remotePath)
            }
        }

    /**
     * The nested finally blocks run base cleanup, then the Perfetto kill, then the device file
     * delete, each even if an earlier step throws; failures in the first two are only logged.
     */
    override suspend fun cleanup() {
        withContext(NonCancellable) {
            launchPendingVerification = false
            try {
                runCatchingCancellable { super.cleanup() }
                    .exceptionOrNull()
                    ?.let { err -> logger.warning("Base cleanup failed: %s", err.message) }
            } finally {
                try {
                    runCatchingCancellable { killPerfettoIfRunning() }
                        .exceptionOrNull()
                        ?.let { err -> logger.warning("Failed to kill Perfetto: %s", err.message) }
                } finally {
                    // Always runs last, after Perfetto has been killed.
                    deleteRemoteTraceIfPresent()
                }
            }
        }
    }

    private suspend fun checkTargetIsRunningAndProfileable(
        notRunningMessage: String
    ) {
        // The PIDs are checked first, so a missing process fails with PACKAGE_NOT_RUNNING before
        // any profileable check runs.
        val pids = deviceConnection.getPids(options.profileTarget)
        if (pids.isEmpty()) {
            throw RecordingException(FailureReason.PACKAGE_NOT_RUNNING, notRunningMessage)
        }

        deviceConnection.checkPidsProfileableOrDebuggable(
            targetName = "Process '${options.profileTarget}'",
            recordingType = "Native allocation recordings",
            checkFailureReason = FailureReason.UNKNOWN,
        ) { pids }
    }

    private suspend fun apiLevel(): AndroidApiLevel =
        cachedApiLevel ?: deviceConnection.getSdkVersion().also { level ->
            cachedApiLevel = level
        }

    internal fun traceConfig() =
        createHeapprofdTraceConfig(
            processName = options.profileTarget,
            samplingIntervalBytes = options.samplingIntervalBytes,
        )

    /**
     * For example, "com.example:remote" becomes "com_example_remote", followed by the first 8
     * characters of a random UUID, giving each recording its own file.
     */
    private fun newDeviceTracePath(): String {
        // Reduce the picked process to a path-safe name so the name can't escape the trace
        // directory or produce a malformed file name.
        val sanitized = UNSAFE_FILE_NAME_CHARS.replace(options.profileTarget, "_")
        val suffix = UUID.randomUUID().toString().take(UUID_SUFFIX_LENGTH)
        return "$DEVICE_TRACE_DIR/nativeallocations-$sanitized-$suffix.perfetto"
    }

    /**
     * Returns true only when a Running Perfetto was still alive and was force-killed; it returns
     * false when no state is Running or the process had already exited, and it resets the state in
     * both cases.
     */
    private suspend fun killPerfettoIfRunning(): Boolean {
        val state = perfetto.get() as? PerfettoProcessState.Running ?: return false
        return withContext(NonCancellable) {
            val killed = deviceConnection.isProcessRunning(state.pid)
            if (killed) deviceConnection.forceKillProcess(state.pid)
            perfetto.compareAndSet(state, PerfettoProcessState.NotRunning)
            killed
        }
    }

    private suspend fun terminatePerfetto(pid: Int) {
        // Only the first caller per trace sends the terminate request; repeated or concurrent
        // stop() calls return here.
        if (!terminateSent.compareAndSet(false, true)) return
        try {
            deviceConnection.terminateProcess(pid)
        } catch (err: Throwable) {
            // Clears the flag again so a later stop() can retry after a failed request.
            terminateSent.set(false)
            throw err
        }
    }

    private suspend fun deleteRemoteTraceIfPresent() {
        remoteTracePath?.let { deleteRemoteTrace(it) }
    }

    /**
     * remoteTracePath is cleared only when the delete succeeded and the field still holds this
     * path, so a failed delete leaves the path for cleanup() to try again.
     */
    private suspend fun deleteRemoteTrace(path: String) {
        withContext(NonCancellable) {
            val deleteResult = runCatchingCancellable {
                deviceConnection.deleteFile(path)
            }
            if (deleteResult.isSuccess && remoteTracePath == path) remoteTracePath = null
            deleteResult.exceptionOrNull()?.let { err ->
                // Best-effort: a failed delete is only logged.
                logger.warning("Failed to delete %s from the device: %s", path, err.message)
            }
        }
    }

    companion object {
        private const val MIN_API_LEVEL = 31
        private const val UUID_SUFFIX_LENGTH = 8

        /** Device directory the trace file is written to. */
        private const val DEVICE_TRACE_DIR = "/data/misc/perfetto-traces"

        // How long to wait for Perfetto to start.
        private val PERFETTO_START_TIMEOUT = 40.toDuration(DurationUnit.SECONDS)
        // Fixed wait for the data sources to start.
        private val DATA_SOURCES_START_DELAY = 1.toDuration(DurationUnit.SECONDS)
        /**
         * Matches each character that is not an ASCII letter, digit, underscore or hyphen.
         */
        private val UNSAFE_FILE_NAME_CHARS = Regex("[^a-zA-Z0-9_-]")

        /**
         * Adds `-W` to [this] launch's `am start` arguments unless they already start with it.
         *
         * The wait flag is put first, ahead of any custom arguments.
         */
        private fun LaunchTarget.withWaitFlag(): LaunchTarget {
            // A blank or null argument string becomes null, so "-W" is then used on its own.
            val userArgs = additionalArgs?.trim()?.takeIf(String::isNotEmpty)
            // "-W" and arguments such as "-W --user 0" are kept as trimmed, while "-Wx" does not
            // match and becomes "-W -Wx"; likewise, null becomes "-W" and "--user 0" becomes "-W
            // --user 0".
            if (userArgs == "-W" || userArgs?.startsWith("-W ") == true) {
                return LaunchTarget.create(
                    packageName = packageName,
                    activity = activity,
                    additionalArgs = userArgs,
                )
            }
            return LaunchTarget.create(
                packageName = packageName,
                activity = activity,
                additionalArgs = listOfNotNull("-W", userArgs).joinToString(" "),
            )
        }
    }
}
