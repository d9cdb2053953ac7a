/*
 * Starts a Soong project sync from a user action by clearing open sync notifications and then
 * asking the project's sync manager to sync with the user-action trigger, passing false to match
 * the "no build" label. Before the action is shown, update hides it when there is no project or
 * when the current sync mode is lazy. It shows a refresh icon only in the "SoongSync" place and
 * passes whether a sync can start to the Soong availability helper.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.project.AsfpNotificationManager
import com.android.tools.asfp.toolwindow.setSoongAvailability
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Starts a Soong project sync without a build.
 */
class PartialSyncAction : DumbAwareAction("Sync (no build)") {
  override fun actionPerformed(e: AnActionEvent) {
    // requireNotNull throws when the event carries no project; update hides and disables the
    // action in that case.
    val project = requireNotNull(e.project)
    AsfpNotificationManager.getInstance(project).clearOpenSyncNotifications()
    SoongSyncManager.getInstance(project).syncProject(SoongSyncStats.Trigger.USER_SYNC_ACTION, false)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // BGT runs update off the UI thread, where it reads the sync mode and queries the sync
    // manager.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    // Only display the icon when invoked from the "SoongSync" place
    e.presentation.icon =
      when (e.place) {
        "SoongSync" -> AllIcons.Actions.Refresh
        else -> null
      }
    e.presentation.isVisible = !SyncMode.current().lazy
    e.presentation.setSoongAvailability(
      project,
      SoongSyncManager.getInstance(project).canStartSync(),
      templatePresentation.description,
    )
  }
}
