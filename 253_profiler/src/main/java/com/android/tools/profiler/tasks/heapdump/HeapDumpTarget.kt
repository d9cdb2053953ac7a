package com.android.tools.profiler.tasks.heapdump

import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A unified representation of a capture target (either an application package or a process ID).
 *
 * Provides shared helpers to validate the target, monitor it while capturing and derive target properties
 * without duplicating `when` branches.
 */
internal class HeapDumpTarget(private val deviceConnection: DeviceConnection, val target: CaptureTarget) {

  /** A human-readable identifier for the target (e.g. `com.example.app` or `"1234"`). */
  val name: String =
    when (target) {
      is CaptureTarget.Process -> target.name
      is CaptureTarget.Pid -> target.pid.toString()
    }

  /** A user-friendly descriptive label for logging and diagnostics (e.g. `"Process 'com.example.app'"`). */
  val label: String =
    when (target) {
      is CaptureTarget.Process -> "Process '${target.name}'"
      is CaptureTarget.Pid -> "PID ${target.pid}"
    }

  /** The [name] sanitized for use inside a safe file/directory name. */
  val safeName: String = UNSAFE_FILE_NAME_CHARS.replace(name, "_")

  /**
   * Verifies that this target is currently running on the device. Throws a [RecordingException] with a specific
   * [FailureReason] if it isn't.
   */
  suspend fun checkRunning() {
    if (!isRunning()) {
      // A bare PID has no package whose installation could be checked.
      if (target is CaptureTarget.Pid) {
        throw RecordingException(
          FailureReason.PACKAGE_NOT_RUNNING,
          "$label is not running on device '${deviceConnection.deviceId}'.",
        )
      } else {
        // Distinguish why it isn't running:
        // If APK isn't even installed -> throw PACKAGE_NOT_FOUND immediately
        checkPackageInstalled()
        // Otherwise, the app is installed but hasn't been started yet -> throw PACKAGE_NOT_RUNNING
        throw RecordingException(
          FailureReason.PACKAGE_NOT_RUNNING,
          "Package '$name' is not running on device '${deviceConnection.deviceId}'. Please start the application before capturing a heap dump.",
        )
      }
    }
  }

  /**
   * Runs a capture [block] while concurrently monitoring whether the target dies mid-capture.
   *
   * If [block] fails and the target is confirmed dead, the [crashed] error is thrown instead of the result of
   * [onFailure].
   *
   * @param onFailure maps an exception thrown by [block] into the exception that is thrown instead.
   */
  suspend fun <T> runWhileMonitoringCrashes(block: suspend () -> T, onFailure: (Exception) -> Exception): T = coroutineScope {
    // If the monitor throws, the scope fails and cancels block, and coroutineScope then rethrows
    // the crashed() error from here.
    val monitorJob = launch {
      while (true) {
        delay(250.milliseconds)
        if (isConfirmedDead()) {
          delay(500.milliseconds) // A short grace period before reporting the crash
          throw crashed()
        }
      }
    }
    try {
      block()
    } catch (e: Exception) {
      // Rethrow cancellation untouched so it is never mapped through onFailure or reported as a
      // crash; this includes the cancellation that block receives when the monitor fails the
      // scope.
      if (e is kotlinx.coroutines.CancellationException) throw e

      // Report a crash rather than the mapped failure if the target has died
      if (isConfirmedDead()) {
        throw crashed()
      }
      throw onFailure(e)
    } finally {
      // The monitor loops forever, so coroutineScope could not return until it is cancelled.
      monitorJob.cancel()
    }
  }

  /** Builds the canonical [TARGET_PROCESS_CRASHED][FailureReason.TARGET_PROCESS_CRASHED] error for this target. */
  fun crashed() =
    RecordingException(
      FailureReason.TARGET_PROCESS_CRASHED,
      "$label crashed or terminated during heap dump.",
    )

  /** Returns the PIDs currently associated with this target. Empty when no process with the target's name runs. */
  suspend fun pids(): List<Int> =
    when (target) {
      is CaptureTarget.Pid -> listOf(target.pid)
      is CaptureTarget.Process ->
        deviceConnection
          .executeBinary("pidof '${AdbLibUtils.escapeShell(target.name)}'", setOf(0, 1))
          .trim()
          .split(WHITESPACE)
          .mapNotNull { it.toIntOrNull() }
    }

  private suspend fun isRunning(): Boolean =
    when (target) {
      is CaptureTarget.Pid -> deviceConnection.isProcessRunning(target.pid)
      is CaptureTarget.Process -> deviceConnection.isPackageRunning(name)
    }

  private suspend fun isConfirmedDead(): Boolean =
    try {
      !isRunning()
    } catch (e: kotlinx.coroutines.CancellationException) {
      throw e
    } catch (_: Exception) {
      // A liveness query that fails counts as alive, so a transient device error is never reported
      // as a crash.
      false
    }

  private suspend fun checkPackageInstalled() {
    // Drops any process suffix, e.g. "com.example.app:remote" becomes "com.example.app".
    val basePackageName = name.substringBefore(':')
    val installed =
      try {
        deviceConnection.getApkPath(basePackageName) != null
      } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
      } catch (_: Exception) {
        // A failed lookup is treated as not installed, which yields PACKAGE_NOT_FOUND.
        false
      }
    if (!installed) {
      throw RecordingException(
        FailureReason.PACKAGE_NOT_FOUND,
        "Package '$name' is not installed on device '${deviceConnection.deviceId}'.",
      )
    }
  }

  companion object {
    /**
     * Every character outside letters, digits, '_' and '-' becomes '_', e.g.
     * "com.example.app:remote" becomes "com_example_app_remote".
     */
    private val UNSAFE_FILE_NAME_CHARS = "[^a-zA-Z0-9_-]".toRegex()
    /**
     * pidof can print several PIDs; splitting on runs of whitespace tolerates repeated separators.
     */
    private val WHITESPACE = "\\s+".toRegex()
  }
}
