/*
 * Toolbar action that cancels the running Soong task. update runs on a background thread and hides
 * the action when there is no project; otherwise it shows a stop icon, enabled only while the
 * execution manager reports an active console for the action's place. actionPerformed asks that
 * manager to stop.
 */
package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class StopBuildAction : DumbAwareAction("Cancel Build") {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.project

        if (project == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }

        e.presentation.icon = AllIcons.Run.Stop
        e.presentation.isVisible = true
        e.presentation.isEnabled = SoongExecutionManager.getInstance(project).isConsoleActive(e.place)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project

        requireNotNull(project)
        SoongExecutionManager.getInstance(project).stop()
    }
}
