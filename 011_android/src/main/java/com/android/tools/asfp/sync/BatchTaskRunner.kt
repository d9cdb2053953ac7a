/*
 * Runs one batch's SoongBuildTask through the sync task's execution manager under the sync task's
 * job, printing to the batch console and attaching the given listener so it receives the process
 * output.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.BuildGoalsListener
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongTaskResult
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView

/** Utility class to run the batch task */
internal class BatchTaskRunner(
  private val syncTask: SoongSyncTask,
  private val batchConsole: SoongSyncConsoleView,
  private val idx: Int,
  private val range: String,
  private val listener: BuildGoalsListener,
) {

  /**
   * The range appears only in the progress message, for example "Building batch 2: targets
   * 11-15...".
   */
  suspend operator fun invoke(task: SoongBuildTask): SoongTaskResult =
    syncTask.executionManager.run(
      task,
      syncTask.job,
      batchConsole,
      title = "Building batch $idx",
      message = "Building batch $idx: $range...",
      processListeners = listOf(listener),
    )
}
