/*
 * Shares its enable rule with the sync-and-build action: hidden without a project, and disabled
 * while SoongSyncManager refuses a new sync. Unlike that action, it starts the sync and ignores
 * its result.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.project.AsfpNotificationManager
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.Icon

/**
 * Action to manually trigger a project sync.
 */
class SyncProjectAction : DumbAwareAction("Sync Project") {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    // The Execute icon appears only when the action is shown from the "SoongSync" place. Anywhere
    // else the icon is set to null.
    val icon: Icon? = when (e.place) {
      "SoongSync" -> AllIcons.Actions.Execute
      else -> null
    }
    e.presentation.setIcon(icon)
    e.presentation.isVisible = true
    e.presentation.isEnabled = SoongSyncManager.getInstance(project).canStartSync()
  }

  override fun actionPerformed(e: AnActionEvent) {
    // This gives the same exception type and message that requireNotNull would.
    val project = e.project ?: throw IllegalArgumentException("Required value was null.")
    AsfpNotificationManager.getInstance(project).clearOpenSyncNotifications()
    // The returned result is not awaited, so nothing runs after the sync completes.
    SoongSyncManager.getInstance(project).syncProject(SoongSyncStats.Trigger.USER_SYNC_ACTION)
  }
}
