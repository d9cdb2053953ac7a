package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.utils.LogcatListener
import kotlin.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Waits for the replay app to finish by looking for an "Exiting android_main" log line in LogCat. */
private suspend fun awaitExitLogged(logcat: LogcatListener, timeout: Duration): Boolean =
  try {
    // A timeout while waiting for this marker surfaces as TimeoutCancellationException.
    logcat.waitFor("====== Exiting android_main", timeout)
  } catch (e: TimeoutCancellationException) {
    // Rethrow a real cancellation instead of reporting it as a timeout.
    currentCoroutineContext().ensureActive()
    // Wrapped so callers see a failure rather than a cancellation.
    throw IllegalStateException("The replay app did not exit within $timeout.", e)
  }
