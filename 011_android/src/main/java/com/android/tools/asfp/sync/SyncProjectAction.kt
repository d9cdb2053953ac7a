package com.android.tools.asfp.sync

import com.android.tools.asfp.project.AsfpNotificationManager
import com.android.tools.asfp.toolwindow.setSoongAvailability
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Action for "Sync Project" that starts a Soong project sync.
 */
class SyncProjectAction : DumbAwareAction("Sync Project") {
  override fun actionPerformed(e: AnActionEvent) {
    // Throws if there is no project; update() hides the action in that case.
    val project = requireNotNull(e.project)
    // Notifications left open by earlier syncs are cleared before the new sync starts.
    AsfpNotificationManager.getInstance(project).clearOpenSyncNotifications()
    SoongSyncManager.getInstance(project).syncProject(SoongSyncStats.Trigger.USER_SYNC_ACTION)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update() runs on a background thread, so canStartSync() must be callable off the EDT.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      // don't need to handle project being null. Not much we can do if the action is called and project is null.
      e.presentation.setEnabledAndVisible(false)
      return
    }
    // Check if toolbar is used so that we can set the action icon.
    val isToolbar = with(e.place) {
      // The icon is shown only in the "SoongSync" toolbar; other places get no icon and show text
      // only.
      this == "SoongSync"
    }
    e.presentation.icon = if (isToolbar) AllIcons.Actions.Execute else null
    e.presentation.isVisible = true
    // Whether the action is enabled follows canStartSync().
    e.presentation.setSoongAvailability(project, SoongSyncManager.getInstance(project).canStartSync(), templatePresentation.description)
  }
}
