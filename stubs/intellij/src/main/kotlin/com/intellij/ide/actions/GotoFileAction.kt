// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.GotoFileAction: the host has no file chooser popup, so the action stays disabled and does nothing.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class GotoFileAction : AnAction("Go to File") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = false
  }

  override fun actionPerformed(e: AnActionEvent) {}
}
