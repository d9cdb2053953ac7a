/*
 * Menu action that stops the running sync through SoongSyncManager. It is shown whenever a project
 * is open and enabled only while a job is in progress.
 */
package com.android.tools.asfp.sync

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Cancels the currently executing [SoongSyncTask] when triggered, or does nothing if there is no
 * sync happening.
 */
class StopSyncAction : DumbAwareAction("Cancel Sync") {

  override fun actionPerformed(e: AnActionEvent) {
    val project = requireNotNull(e.project)
    SoongSyncManager.getInstance(project).stop()
  }

  /**
   * update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    // Sets the stop icon on every update.
    e.presentation.icon = AllIcons.Run.Stop
    e.presentation.isVisible = true
    e.presentation.isEnabled = SoongSyncManager.getInstance(project).isJobInProgress()
  }
}
