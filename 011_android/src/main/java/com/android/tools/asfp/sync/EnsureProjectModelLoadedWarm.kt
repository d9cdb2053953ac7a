/*
 * Lets a scheduler job run the manager's per-module warm restore on the held sync state.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.SoongJobScheduler

private class EnsureProjectModelLoadedWarm(
  private val manager: SoongSyncManager,
  private val state: SoongSyncState,
) {
  suspend operator fun invoke(handle: SoongJobScheduler.JobHandle) {
    manager.warmRestorePerModule(state)
  }
}
