/*
 * Menu action that starts a user-triggered sync and, only if that sync reports success, runs a
 * full build with no goals in the build console. It is hidden in lazy sync mode. While visible, it
 * is enabled or disabled through setSoongAvailability, based on whether a sync can start.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.project.AsfpNotificationManager
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.android.tools.asfp.toolwindow.setSoongAvailability
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.launch

/**
 * Full-tree orchestrator. Syncs the project via [SoongSyncManager.syncProject]; on success,
 * triggers a full `m` build via [SoongExecutionManager].
 */
class SyncAndFullBuildAction : DumbAwareAction("Sync Project && m") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = requireNotNull(e.project)

    // The user explicitly asked for a sync, so clear any open sync notifications.
    AsfpNotificationManager.getInstance(project).clearOpenSyncNotifications()

    // Launched in the current thread's coroutine scope, so the action returns immediately while
    // the sync and build run.
    currentThreadCoroutineScope().launch {
      val success =
        SoongSyncManager.getInstance(project)
          .syncProject(trigger = SoongSyncStats.Trigger.USER_SYNC_ACTION)
          .await()

      // An unsuccessful sync, for whatever reason, skips the build silently.
      if (!success) return@launch

      // Trigger full build after successful sync
      val buildTask = SoongBuildTask(project, emptyList())
      SoongExecutionManager.getInstance(project)
        .execute(
          buildTask,
          SoongBuildConsoleView.getInstance(project),
          "Post-sync full build",
          "Executing full build after successful sync...\n",
        )
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    // Hidden in lazy sync mode.
    e.presentation.isVisible = !SyncMode.current().lazy
    e.presentation.setSoongAvailability(
      project,
      available = SoongSyncManager.getInstance(project).canStartSync(),
      description = templatePresentation.description,
    )
  }
}
