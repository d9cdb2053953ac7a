/*
 * Action group that is always enabled and visible whether or not a project is open, updated on a
 * background thread and usable while indexes are being built.
 */
package com.android.tools.asfp.actions

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

@StabilityInferred(parameters = 0)
class AsfpProjectActionGroup : DefaultActionGroup() {
  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(true)
  }
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun isDumbAware(): Boolean {
    return true
  }
}
