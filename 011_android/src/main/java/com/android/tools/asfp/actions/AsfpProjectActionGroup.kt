package com.android.tools.asfp.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

/** Default group of action for ASfP projects. Is always enabled. */
class AsfpProjectActionGroup : DefaultActionGroup() {

  /**
   * Update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Shown and enabled in every context, including while indexing and without a project.
    e.presentation.isEnabledAndVisible = true
  }

  /** Allow to use this action while indexing. */
  override fun isDumbAware(): Boolean {
    return true
  }
}
