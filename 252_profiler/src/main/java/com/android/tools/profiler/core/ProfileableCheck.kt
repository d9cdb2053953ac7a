package com.android.tools.profiler.core

import com.android.tools.profiler.deviceconnection.DeviceConnection
import java.util.concurrent.CancellationException

/**
 * Produces a standard error message for non-profileable process in a recording.
 */
fun nonProfileableMessage(targetName: String, recordingType: String): String =
  "$targetName is not a profileable or debuggable app process. " +
  "$recordingType require an app that is profileable from the shell (<profileable android:shell=\"true\"/>) or debuggable, " +
  "unless the device runs a userdebug or eng build."

/**
 * On user builds, throws a [RecordingException] if the target is not running or none of its processes is
 * profileable or debuggable. Failures while querying the device are reported with [checkFailureReason].
 */
suspend fun DeviceConnection.checkPidsProfileableOrDebuggable(targetName: String, recordingType: String, checkFailureReason: FailureReason, findTargetPids: suspend () -> List<Int>) {
  val pids: Pair<List<Int>, Set<Int>> = try {
    // Non-user builds skip the check, and a failing build query also gets checkFailureReason.
    if (!isUserBuild()) return
    val targetPids = findTargetPids()
    // With no target pids the device query is skipped; the empty list gives PACKAGE_NOT_RUNNING
    // below.
    targetPids to if (targetPids.isEmpty()) emptySet() else getProfileableOrDebuggablePids()
  }
  catch (e: CancellationException) {
    // Rethrown so coroutine cancellation is not wrapped as a RecordingException below.
    throw e
  }
  catch (e: Exception) {
    // A null or blank message falls back to the exception class name.
    val reason = e.message?.takeIf { it.isNotBlank() } ?: e::class.java.simpleName
    throw RecordingException(checkFailureReason, "Couldn't tell whether $targetName is profileable or debuggable: $reason", e)
  }
  val (targetPids, profileableOrDebuggablePids) = pids

  if (targetPids.isEmpty()) {
    throw RecordingException(FailureReason.PACKAGE_NOT_RUNNING, "$targetName is not running on device '$deviceId'.")
  }

  // One profileable or debuggable pid is enough to pass.
  if (targetPids.none { profileableOrDebuggablePids.contains(it) }) {
    throw RecordingException(FailureReason.NON_PROFILEABLE_PROCESS, nonProfileableMessage(targetName, recordingType))
  }
}
