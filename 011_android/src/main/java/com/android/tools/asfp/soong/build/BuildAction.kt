/*
 * Base class for actions that run a Soong build of fixed targets. actionPerformed wraps the
 * subclass's targets in a SoongBuildTask and passes it to SoongExecutionManager with the build
 * console. update shows the action and sets its availability from SoongJobScheduler.
 */
package com.android.tools.asfp.soong.build

import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.android.tools.asfp.toolwindow.setSoongAvailability
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.Icon

abstract class BuildAction(val name: String, val description: String, val icon: Icon) :
        DumbAwareAction(name, description, icon) {

    abstract val targets: List<String>
    abstract val title: String

    override fun actionPerformed(e: AnActionEvent) {
        // requireNotNull throws when the event carries no project.
        val project = requireNotNull(e.project)
        val task = SoongBuildTask(project, targets)

        SoongExecutionManager.getInstance(project).execute(
            task, SoongBuildConsoleView.getInstance(project), title, "$title...\n")
    }

    /**
     * BGT runs update on a background thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.project
        if (project == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }

        e.presentation.setIcon(icon)
        e.presentation.setVisible(true)
        // Availability depends on whether the scheduler currently accepts a STANDALONE_BUILD job;
        // the template description is passed along with it.
        e.presentation.setSoongAvailability(project,
            SoongJobScheduler.getInstance(project).canSubmit(SoongJobScheduler.Kind.STANDALONE_BUILD),
            templatePresentation.description)
    }
}
