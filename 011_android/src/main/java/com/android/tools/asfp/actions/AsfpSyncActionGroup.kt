package com.android.tools.asfp.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

/**
 * A group of actions related to syncing projects. Is only enabled when there is a project
 * opened.
 */
class AsfpSyncActionGroup : DefaultActionGroup() {

  /**
   * Update runs on a background thread, so it must not touch Swing components.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    // With no open project, the group is hidden as well as disabled.
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    val isAsfpProject = true
    e.presentation.isEnabledAndVisible = isAsfpProject
  }

  /** Allow to use this action while indexing. */
  override fun isDumbAware(): Boolean {
    return true
  }
}
