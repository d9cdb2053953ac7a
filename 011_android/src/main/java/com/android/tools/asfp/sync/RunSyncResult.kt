/*
 * Runs the held sync task and hands back its result unchanged.
 */
package com.android.tools.asfp.sync

private class RunSyncResult(
  private val task: SoongSyncTask,
) {
  suspend fun run(): SoongSyncResult {
    return task.run()
  }
}
