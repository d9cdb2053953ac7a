// Stand-in for the IntelliJ Platform's com.intellij.diff.actions.impl.SetEditorSettingsAction: the diff editors'
// settings menu (this host's viewers have no settings).
package com.intellij.diff.actions.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class SetEditorSettingsAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}
