package com.android.tools.asfp.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

/** A group of actions related to ASfP actions. Is always enabled. */
class AsfpMenuGroup : DefaultActionGroup() {

  /**
   * Update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Shown and enabled in every context, even with no project open.
    e.presentation.isEnabledAndVisible = true
  }

  /** Allow to use this action while indexing. */
  override fun isDumbAware(): Boolean {
    return true
  }
}
