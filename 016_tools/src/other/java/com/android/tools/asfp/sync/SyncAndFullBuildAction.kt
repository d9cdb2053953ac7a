/*
 * Runs a Soong project sync from a user action and, only if the awaited sync reports success,
 * follows it with a build whose target list is empty, titled as a full build. update hides the
 * action when there is no project and otherwise disables it whenever SoongSyncManager says a sync
 * cannot start. actionPerformed clears open sync notifications first, then does the sync, the
 * build task and the console handoff to SoongExecutionManager inside one launched coroutine.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.project.AsfpNotificationManager
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.launch

class SyncAndFullBuildAction : DumbAwareAction("Sync Project && m") {

  /**
   * BGT makes update run on a background thread, so the canStartSync query does not run on the UI
   * thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    e.presentation.isVisible = true
    // The action stays visible while a sync is running and is only greyed out.
    e.presentation.isEnabled = SoongSyncManager.getInstance(project).canStartSync()
  }

  override fun actionPerformed(e: AnActionEvent) {
    // update hides the action without a project, so a null here throws IllegalArgumentException.
    val project = requireNotNull(e.project)
    AsfpNotificationManager.getInstance(project).clearOpenSyncNotifications()
    // Awaiting the sync happens inside a coroutine, so the action handler returns at once instead
    // of blocking until the sync finishes.
    currentThreadCoroutineScope().launch {
      val success = SoongSyncManager.getInstance(project)
        .syncProject(SoongSyncStats.Trigger.USER_SYNC_ACTION)
        .await()
      // Only run the full build once the sync has succeeded.
      if (!success) return@launch
      // The empty targets list is what this action presents as a full build in the title and
      // message below.
      val task = SoongBuildTask(project, targets = emptyList())
      val console = SoongBuildConsoleView.getInstance(project)
      SoongExecutionManager.getInstance(project).execute(
        task,
        console,
        title = "Post-sync full build",
        message = "Executing full build after successful sync...\n",
      )
    }
  }
}
