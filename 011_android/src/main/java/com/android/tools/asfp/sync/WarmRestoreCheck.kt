package com.android.tools.asfp.sync

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

private class WarmRestoreCheck(
  private val projectState: PerModuleProjectState,
  private val manager: SoongSyncManager,
  private val state: SoongSyncState,
) {
  // Re-loads the per-module model from the
  // cache while holding projectState.lock, so
  // this load cannot interleave with other
  // holders of the lock.
  suspend fun run(): Boolean {
    val loaded = try {
      projectState.lock.withLock {
        manager.warmLoadLocked(state)
      }
      true
    }
    catch (e: Exception) {
      // Cancellation is rethrown so the coroutine still stops instead of becoming a false result.
      if (e is CancellationException) throw e
      SoongSyncManager.LOG.warn("Failed to restore per-module model on warm reopen", e)
      // Any other failure is logged and reported as false, not thrown.
      false
    }
    return loaded
  }
}
