// Stand-in for the IntelliJ Platform's com.intellij.testIntegration.GotoTestOrCodeAction: the host has no test finder, so the action stays disabled and does nothing.
package com.intellij.testIntegration

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class GotoTestOrCodeAction : AnAction("Test") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = false
  }

  override fun actionPerformed(e: AnActionEvent) {}
}
