// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.actions.ReformatCodeAction: the host has no code formatter, so the action stays disabled and does nothing.
package com.intellij.codeInsight.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class ReformatCodeAction : AnAction("Reformat Code") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = false
  }

  override fun actionPerformed(e: AnActionEvent) {}
}
