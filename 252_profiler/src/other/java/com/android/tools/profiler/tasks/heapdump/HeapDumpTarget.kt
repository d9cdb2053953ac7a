package com.android.tools.profiler.tasks.heapdump

import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.deviceconnection.DeviceConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope

/**
 * A processed version of [CaptureTarget.Process] and [CaptureTarget.Pid] that contains user facing text and functions
 * that are used in heap dump tasks.
 */
class HeapDumpTarget(
    private val deviceConnection: DeviceConnection,
    val target: CaptureTarget,
) {
    /**
     * Either the process name or the PID digits; the label and safeName both derive from this.
     */
    val name: String = when (target) {
        is CaptureTarget.Process -> target.name
        is CaptureTarget.Pid -> target.pid.toString()
    }
    val label: String = when (target) {
        is CaptureTarget.Process -> "Process '${target.name}'"
        is CaptureTarget.Pid -> "PID ${target.pid}"
    }
    /**
     * Every character outside letters, digits, '_' and '-' becomes '_', e.g. "com.app:bg" gives
     * "com_app_bg".
     */
    val safeName: String = UNSAFE_FILE_NAME_CHARS.replace(name, "_")

    /**
     * Verifies that a package or process is running on a device, throwing [RecordingException]
     * if it is not.
     */
    suspend fun checkRunning() {
        // A running target passes without any install check.
        if (isRunning()) {
            return
        }
        // A bare PID has no package to look up, so it fails as not running right away.
        if (target is CaptureTarget.Pid) {
            throw RecordingException(
                FailureReason.PACKAGE_NOT_RUNNING,
                "$label is not running on device '${deviceConnection.deviceId}'."
            )
        }
        // For a process, the install check runs first so a missing package is reported as
        // PACKAGE_NOT_FOUND rather than PACKAGE_NOT_RUNNING; it only returns if the package is
        // installed.
        checkPackageInstalled()
        throw RecordingException(
            FailureReason.PACKAGE_NOT_RUNNING,
            "Package '${name}' is not running on device '${deviceConnection.deviceId}'. " +
                "Please start the application before capturing a heap dump."
        )
    }

    /**
     * Runs [block] while monitoring the target for crashes; failures are mapped through [onFailure].
     */
    suspend fun <T> runWhileMonitoringCrashes(block: suspend () -> T, onFailure: (Exception) -> Exception): T =
        coroutineScope { runWhileMonitoringCrashesBlock(block, { isConfirmedDead() }, onFailure) }

    /**
     * Return a structured representation of a crash.
     */
    fun crashed(): RecordingException = RecordingException(
        FailureReason.TARGET_PROCESS_CRASHED,
        "$label crashed or terminated during heap dump."
    )

    /**
     * Returns the PID or PIDs this target represents.
     */
    suspend fun pids(): List<Int> = when (target) {
        is CaptureTarget.Pid -> listOf(target.pid)
        is CaptureTarget.Process -> deviceConnection.getPids(target.name)
    }

    /** Whether this target appears to be alive. */
    private suspend fun isRunning(): Boolean = when (target) {
        is CaptureTarget.Pid -> deviceConnection.isProcessRunning(target.pid)
        is CaptureTarget.Process -> deviceConnection.isPackageRunning(this.name)
    }

    /** Whether [isRunning] currently returns `false`; `false` if the check itself fails. */
    suspend fun isConfirmedDead() = try { !isRunning() } catch (e: CancellationException) { throw e } catch (e: Exception) { false }

    private suspend fun checkPackageInstalled() {

        // The name may carry a subprocess suffix after ':'; only the base package name is checked.
        val basePackageName = name.substringBefore(':')
        // A failed APK lookup counts as not installed, but cancellation is rethrown so the calling
        // coroutine still stops.
        val isInstalled = try { deviceConnection.getApkPath(basePackageName) != null } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
        if (!isInstalled) {
            throw RecordingException(
                FailureReason.PACKAGE_NOT_FOUND,
                "Package '${name}' is not installed on device '${deviceConnection.deviceId}'."
            )
        }
    }

    companion object {
        private val UNSAFE_FILE_NAME_CHARS = Regex("[^a-zA-Z0-9_-]")
    }
}
