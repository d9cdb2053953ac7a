// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.util.base.TextDiffViewerUtil: its toolbar action that
// expands or collapses the unchanged fragments by default (this host's viewers show every line).
package com.intellij.diff.tools.util.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

object TextDiffViewerUtil {
  abstract class ToggleExpandByDefaultAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
  }
}
