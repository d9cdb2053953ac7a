/*
 * Suspends until the given capture job completes, and returns nothing.
 */
package com.android.tools.profiler.tasks.frame.replay

import kotlinx.coroutines.Job

private suspend fun awaitCaptureJob(captureJob: Job): Unit =
  captureJob.join()
