// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.UndoAction: undoes the selected editor's last change
// through the project's UndoManager, enabled only when it has one to undo.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditorManager

class UndoAction : AnAction("Undo") {
  override fun update(e: AnActionEvent) {
    val project = e.project
    val editor = project?.let { FileEditorManager.getInstance(it).selectedEditor }
    e.presentation.isEnabled = editor != null && UndoManager.getInstance(project).isUndoAvailable(editor)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    UndoManager.getInstance(project).undo(FileEditorManager.getInstance(project).selectedEditor)
  }
}
