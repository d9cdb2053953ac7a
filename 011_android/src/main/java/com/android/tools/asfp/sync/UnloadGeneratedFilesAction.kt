/*
 * Defines a toolbar action that unloads generated files through DependencyBuildService. It is
 * shown only when the sync mode property selects lazy mode, and it is enabled only when the job
 * scheduler will accept an unload job.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.toolwindow.setSoongAvailability
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Toolbar action that removes generated files from the project.
 *
 * Only visible in lazy mode ([SyncMode.LAZY]). Delegates to [DependencyBuildService.unload].
 */
class UnloadGeneratedFilesAction : DumbAwareAction(
  "Unload Generated Files",
  "Remove generated files from the project; nothing is deleted from disk.",
  null,
) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    // The mode is re-read from the system property on every update, so changing the property takes
    // effect the next time the action updates. A missing project or any non-lazy mode hides and
    // disables the action.
    if (project == null || !SyncMode.current().lazy) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    e.presentation.isVisible = true
    e.presentation.setSoongAvailability(
      project,
      SoongJobScheduler.getInstance(project).canSubmit(SoongJobScheduler.Kind.UNLOAD),
      templatePresentation.description,
    )
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The action does nothing if the event carries no project.
    val project = e.project ?: return
    DependencyBuildService.getInstance(project).unload()
  }
}
