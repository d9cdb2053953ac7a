/*
 * Waits for the replay job, then terminates the Perfetto process by PID, and retries at a fixed
 * interval only when the replay was cancelled.
 */
package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.utils.runCatchingCancellable
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

private suspend fun GfxrReplayHelper.stopPerfetto(replay: Deferred<Unit>, pid: Int) {
  replay.join()
  if (!replay.isCancelled) {
    // This is a single attempt, and any exception it throws reaches the caller.
    device.connection.terminateProcess(pid)
    return
  }
  // Keeps retrying until a stop attempt succeeds or this coroutine is cancelled.
  while (true) {
    runCatchingCancellable { device.connection.terminateProcess(pid) }
      .onSuccess { return }
      .onFailure { logger.warning("Failed to stop Perfetto (PID %s) on %s: %s", pid, device.id, it) }
    delay(GfxrReplayHelper.PERFETTO_STOP_RETRY_INTERVAL)
  }
}
