/*
 * Lets a scheduler job restore the held sync state through the manager, returning the manager's
 * result.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.SoongJobScheduler

private class EnsureProjectModelLoadedRestore(
  private val manager: SoongSyncManager,
  private val state: SoongSyncState,
) {
  suspend operator fun invoke(handle: SoongJobScheduler.JobHandle) =  manager.restore(state)
}
