// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.actions.CommonCheckinProjectAction: VCS > Commit...
// opens the commit window on the project's changes.
package com.intellij.openapi.vcs.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog

class CommonCheckinProjectAction : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project?.basePath != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    CommitChangeListDialog(e.project ?: return).isVisible = true
  }
}
