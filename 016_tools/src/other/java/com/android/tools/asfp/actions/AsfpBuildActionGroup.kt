/*
 * Action group that is shown and enabled only when the event carries a project, with updates run
 * on a background thread and allowed while indexes are being built.
 */
package com.android.tools.asfp.actions

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

@StabilityInferred(parameters = 0)
class AsfpBuildActionGroup : DefaultActionGroup() {
  override fun update(e: AnActionEvent) {
    val project = e.project
    // With no project, for example on the welcome screen, the whole group and its children are
    // hidden.
    if (project == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    e.presentation.setEnabledAndVisible(true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun isDumbAware(): Boolean {
    return true
  }
}
