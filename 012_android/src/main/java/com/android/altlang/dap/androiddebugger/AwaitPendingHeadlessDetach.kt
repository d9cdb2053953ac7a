package com.android.altlang.dap.androiddebugger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Waits on an in-flight headless Java detach [job] until it has finished.
 */
internal class AwaitPendingHeadlessDetach(
  private val job: Job,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Returns once the job completes, fails or is cancelled; a failure inside the job is not
   * rethrown here.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    job.join()
  }
}
