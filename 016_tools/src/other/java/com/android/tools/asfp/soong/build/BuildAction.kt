package com.android.tools.asfp.soong.build

import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.Icon

/**
 * Represents an action that performs the execution of a build task.
 */
abstract class BuildAction(
    val name: String,
    val description: String,
    val icon: Icon
) : DumbAwareAction(name, description, icon) {

    /** Returns the Soong targets this action is expected to build. */
    abstract val targets: List<String>

    /** Returns the title of the build task that is being executed. */
    abstract val title: String

    override fun actionPerformed(e: AnActionEvent) {
        // update() hides the action when there is no project, so a null here throws
        // IllegalArgumentException.
        val project = requireNotNull(e.project)

        val task = SoongBuildTask(
            project = project,
            targets = targets
        )

        // The description is the title plus "..." and a newline, e.g. "Building \"foo\"...\n".
        SoongExecutionManager.getInstance(project)
            .execute(
                task = task,
                consoleView = SoongBuildConsoleView.getInstance(project),
                notificationTitle = title,
                notificationDescription = "$title...\n"
            )
    }

    /**
     * Defines where [update] is executed when computing the enabled state of this action.
     *
     * @see ActionUpdateThread
     */
    override fun getActionUpdateThread(): ActionUpdateThread =
        ActionUpdateThread.BGT

    /**
     * Runs on a background thread (BGT), so only the quick canStartStandaloneJob() check is done
     * here.
     */
    override fun update(e: AnActionEvent) {
        val project = e.project

        if (project == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }

        e.presentation.icon = icon
        e.presentation.isVisible = true
        // The action stays visible but is disabled when canStartStandaloneJob() returns false.
        e.presentation.isEnabled = SoongExecutionManager.getInstance(project).canStartStandaloneJob()
    }
}
