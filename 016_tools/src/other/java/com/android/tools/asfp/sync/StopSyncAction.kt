package com.android.tools.asfp.sync

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class StopSyncAction : DumbAwareAction("Cancel Sync") {
    override fun actionPerformed(e: AnActionEvent) {
        // update() hides the action when there is no project, so a null here is not expected.
        val project = e.project ?: throw IllegalArgumentException("Required value was null.")
        val syncManager = SoongSyncManager.getInstance(project)
        syncManager.stop()
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // update() runs on a background thread, so reading the sync state does not block the EDT.
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        // hide the action from menus if no project is available
        val project = e.project
        if (project == null) {
            // Hidden and disabled together, so no sync manager is looked up.
            e.presentation.isEnabledAndVisible = false
            return
        }
        e.presentation.icon = AllIcons.Run.Stop
        e.presentation.isVisible = true // always visible
        val syncManager = SoongSyncManager.getInstance(project)
        // disable the action if there is no sync in progress
        e.presentation.isEnabled = syncManager.isJobInProgress
    }
}
