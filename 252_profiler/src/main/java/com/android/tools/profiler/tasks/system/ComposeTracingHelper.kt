package com.android.tools.profiler.tasks.system

import com.android.tools.profiler.core.ProgressReporter
import com.android.tools.profiler.deviceconnection.BroadcastResult
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.utils.ILogger
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Drives Compose (and optionally recomposition) tracing in the profiled app over the `androidx.tracing` broadcast receivers, and pulls
 * the resulting trace files.
 */
@Suppress("BlockingMethodInNonBlockingContext")
class ComposeTracingHelper(
    private val deviceConnection: DeviceConnection,
    private val packageName: String,
    // User the broadcasts are addressed to.
    private val userId: String,
    private val recomposition: Boolean,
) {
    private val logger: ILogger = ProfilerLogManager.getLogger(ComposeTracingHelper::class.java.name)

    /** Results of the support probe ([checkSupport]). */
    data class Support(val composition: Boolean, val recomposition: Boolean, val legacyTracing: Boolean)

    /** True once a start was attempted and no STOP has been delivered since. */
    val needsStop: Boolean
        get() = stopPending

    // True only once start() reports the tracer is actually running; gates stopAndCollect().
    @Volatile private var started = false
    // True once START is about to be sent and not yet confirmed-stopped. Set before the START broadcast, so cancellation
    // mid-broadcast still leaves it set.
    @Volatile private var stopPending = false

    /**
     * Starts tracing in the app, optionally force-stopping it first ([stopAppFirst]). Returns whether composition tracing started.
     */
    suspend fun start(progress: ProgressReporter, stopAppFirst: Boolean = false): Boolean {
        if (stopAppFirst) {
            try {
                deviceConnection.stopPackage(packageName)
            } catch (e: CancellationException) {
                // Rethrown so the Exception clause below can't swallow coroutine cancellation.
                throw e
            } catch (e: Exception) {
                // A failed force-stop doesn't abort starting; tracing is still attempted in the
                // running app.
                logger.warning("Failed to stop %s: %s", packageName, e.message)
            }
        }
        // Set even if START then fails, so needsStop stays true after start returns false, until a
        // stop() call delivers STOP.
        stopPending = true
        // A failed broadcast becomes code 0, which fails the success check, so the warning reports
        // result code 0.
        val result = broadcast(TRACING_RECEIVER, ACTION_START) ?: BroadcastResult(0)
        if (result.code != RESULT_SUCCESS) {
            warn("Couldn't start Compose tracing in '$packageName' (result code ${result.code}); the trace won't " +
                "include Compose data.", progress)
            return false
        }
        // Set only after START succeeds; without it stopAndCollect returns an empty list and sends
        // nothing, not even STOP.
        started = true
        if (!recomposition) return true

        val recompositionResult = broadcast(RECOMPOSITION_RECEIVER, ACTION_START_RECOMPOSITION) ?: BroadcastResult(0)
        // Code 2 from this receiver means recomposition tracing is already running, so it counts
        // as started.
        if (recompositionResult.code != RESULT_SUCCESS && recompositionResult.code != RECOMPOSITION_RESULT_ALREADY_IN_PROGRESS) {
            // Composition tracing is live; only the recomposition portion is lost.
            warn("Couldn't start recomposition tracing in '$packageName' (result code " +
                "${recompositionResult.code}); the trace will only include composition tracing.", progress)
        }
        return true
    }

    /** Stops tracing in the app, is guaranteed to still run its shutdown task if the coroutine has been canceled. */
    suspend fun stop() {
        withContext(NonCancellable) {
            // Cleared first, so a later stopAndCollect returns an empty list without broadcasting
            // again.
            started = false
            // bounded in case the STOP broadcast hangs; withTimeoutOrNull turns a timeout into null rather than throwing
            val delivered = withTimeoutOrNull(STOP_TIMEOUT) {
                // Any result code counts as delivered; only a thrown failure or the timeout leaves
                // stopPending set.
                broadcast(TRACING_RECEIVER, ACTION_STOP) != null
            }
            // Clear the flag only on delivery; otherwise needsStop stays true.
            if (delivered == true) stopPending = false
        }
    }

    /** If tracing was started, stops it and pulls the trace files into [localDir], reporting problems via [progress]. Throws only on
     *  cancellation. */
    suspend fun stopAndCollect(localDir: Path, progress: ProgressReporter): List<File> {
        if (!started) return emptyList()
        try {
            // STOP runs even under cancellation; FLUSH is sent next whether or not STOP was
            // delivered.
            stop()
            // A failed FLUSH broadcast is only logged inside broadcast(), so no warning reaches
            // progress here.
            val result = broadcast(TRACING_RECEIVER, ACTION_FLUSH) ?: return emptyList()
            when (result.code) {
                RESULT_DELAYED_TRACE_DRIVER -> warn("The Compose trace of '$packageName' may be incomplete: its tracing " +
                    "wasn't initialized at app startup.", progress) // collected anyway
                RESULT_FLUSH_COMPLETED -> Unit // success
                else -> {
                    warn("Couldn't collect the Compose trace from '$packageName' (result code ${result.code}).", progress)
                    return emptyList()
                }
            }
            // Don't trust the device-supplied directory: it must be absolute and free of `..` segments.
            val trustedDir = result.data
                ?.takeIf { it.startsWith("/") && it.split("/").none { part -> part == ".." } }
                ?: run {
                    warn("Couldn't collect the Compose trace from '$packageName': unexpected trace directory '${result.data}'.", progress)
                    return emptyList()
                }
            Files.createDirectories(localDir)
            val files = deviceConnection.listFiles(trustedDir)
                // only plain file names, so each pulled file stays a direct child of localDir.
                .filter { SAFE_FILE_NAME.matches(it) }
                .mapNotNull { pull("$trustedDir/$it", localDir) }
            if (files.isEmpty()) warn("'$packageName' didn't write any Compose trace data.", progress)
            logger.info("Pulled %d Compose trace file(s) from %s", files.size, trustedDir)
            return files
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Some exceptions carry no message; the class name keeps the warning readable.
            val detail = e.message ?: e.javaClass.simpleName
            warn("Couldn't collect the Compose trace from '$packageName': $detail", progress)
            return emptyList()
        }
    }

    /** Pulls one trace data file into [localDir]. Returns null if the transfer failed or the file is empty, else the [File]. */
    private suspend fun pull(remotePath: String, localDir: Path): File? {
        // The local name is the last path segment, so a file of the same name already in localDir
        // is overwritten.
        val localFile = localDir.resolve(remotePath.substringAfterLast('/')).toFile()
        try {
            deviceConnection.pullFile(remotePath, localFile.toPath())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warning("Failed to pull %s: %s", remotePath, e.message)
            // Drops any partial file so a failed transfer leaves nothing behind.
            localFile.delete()
            return null
        }
        // An empty file carries no trace data, so drop it.
        if (localFile.length() == 0L) {
            localFile.delete()
            return null
        }
        return localFile
    }

    /**
     * Returns null on any failure other than cancellation, so callers treat null as not delivered.
     */
    private suspend fun broadcast(receiver: String, action: String): BroadcastResult? = try {
        deviceConnection.sendBroadcast("$packageName/$receiver", action, userId).also {
            logger.info("Broadcast %s to %s: result code %d", action, packageName, it.code)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.warning("Failed to broadcast %s to %s: %s", action, packageName, e.message)
        null
    }

    /**
     * The same text goes to the log and to the user-visible progress.
     */
    private fun warn(warning: String, progress: ProgressReporter) {
        logger.warning("%s", warning)
        progress.report(warning)
    }

    companion object {
        // The library's tracing receiver and the actions it handles.
        internal const val TRACING_RECEIVER = "androidx.tracing.profiler.ConnectedProfilerTracingReceiver"
        internal const val ACTION_START = "androidx.tracing.profiler.action.START"
        internal const val ACTION_STOP = "androidx.tracing.profiler.action.STOP"
        internal const val ACTION_FLUSH = "androidx.tracing.profiler.action.FLUSH_TRACES_GET_PATH"

        internal const val RESULT_SUCCESS = 1               // tracing started
        internal const val RESULT_FLUSH_COMPLETED = 2       // flush result: completed
        /**
         * Files are still collected on this code, with a warning that the trace may be incomplete.
         */
        internal const val RESULT_DELAYED_TRACE_DRIVER = -2 // flush result: tracing wasn't initialized at app startup

        // The Compose recomposition tracing receiver, started alongside composition tracing when requested.
        internal const val RECOMPOSITION_RECEIVER = "androidx.compose.runtime.tracing.RecompositionTracingReceiver"
        internal const val ACTION_START_RECOMPOSITION = "androidx.compose.tracing.action.START_RECOMPOSE_TRACING"
        /**
         * Same value as RESULT_FLUSH_COMPLETED, but returned by a different receiver for a
         * different action.
         */
        internal const val RECOMPOSITION_RESULT_ALREADY_IN_PROGRESS = 2

        // Only probed by [checkSupport].
        internal const val LEGACY_ACTION_ENABLE_TRACING = "androidx.tracing.perfetto.action.ENABLE_TRACING"

        // Bounds the STOP broadcast so a hung delivery can't block stopping.
        private val STOP_TIMEOUT = 5.seconds

        // Conservative charset guard for device-supplied file names.
        private val SAFE_FILE_NAME = Regex("[A-Za-z0-9._-]+")

        /** Checks which of the Compose tracing broadcasts ([ACTION_START] for composition, [ACTION_START_RECOMPOSITION] for
         * recomposition, and [LEGACY_ACTION_ENABLE_TRACING] for legacy tracing) have receivers registered in [packageName], each
         * checked independently.
         */
        suspend fun checkSupport(deviceConnection: DeviceConnection, packageName: String, userId: String): Support =
            Support(
                composition = hasReceiver(deviceConnection, packageName, userId, ACTION_START),
                recomposition = hasReceiver(deviceConnection, packageName, userId, ACTION_START_RECOMPOSITION),
                legacyTracing = hasReceiver(deviceConnection, packageName, userId, LEGACY_ACTION_ENABLE_TRACING))

        /**
         * True if at least one receiver in the package handles the action for this user; an empty
         * query result means unsupported.
         */
        private suspend fun hasReceiver(deviceConnection: DeviceConnection, packageName: String, userId: String, action: String): Boolean =
            deviceConnection.queryBroadcastReceivers(packageName, action, userId).isNotEmpty()
    }
}
