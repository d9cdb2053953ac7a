// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.actionSystem.EditorAction: an action that runs its
// handler in the editor of the event, enabled as the handler says.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

abstract class EditorAction protected constructor(val handler: EditorActionHandler) : AnAction() {
  override fun update(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR)
    e.presentation.isEnabled = editor != null && handler.isEnabled(editor, null, e.dataContext)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    handler.execute(editor, null, e.dataContext)
  }
}
