/*
 * Action group that is shown and enabled only when the event carries a project, with
 * background-thread updates and availability during indexing.
 */
package com.android.tools.asfp.actions

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

@StabilityInferred(parameters = 0)
class AsfpSyncActionGroup : DefaultActionGroup() {
  override fun update(e: AnActionEvent) {
    val project = e.project
    // Without a project, the group and every action inside it are hidden rather than just
    // disabled.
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
