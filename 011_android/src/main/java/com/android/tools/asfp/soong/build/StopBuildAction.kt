/*
 * Toolbar action that stops the running Soong task through the project's execution manager. Its
 * state is updated on a background thread. It is hidden when there is no project; otherwise it
 * shows a stop icon and is enabled only while the manager reports an active console for the place
 * where the action appears.
 */
package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class StopBuildAction: DumbAwareAction("Cancel Build") {

    override fun actionPerformed(e: AnActionEvent) {
        val project = requireNotNull(e.project)
        SoongExecutionManager.getInstance(project).stop()
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        val project = e.project
        if (project == null) {
            e.presentation.isEnabledAndVisible = false
        } else {
            e.presentation.icon = AllIcons.Run.Stop
            e.presentation.isVisible = true
            e.presentation.isEnabled = SoongExecutionManager.getInstance(project).isConsoleActive(e.place)
        }
    }
}
