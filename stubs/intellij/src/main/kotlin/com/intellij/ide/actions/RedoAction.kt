// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.RedoAction: redoes the selected editor's last change
// through the project's UndoManager, enabled only when it has one to redo.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditorManager

class RedoAction : AnAction("Redo") {
  override fun update(e: AnActionEvent) {
    val project = e.project
    val editor = project?.let { FileEditorManager.getInstance(it).selectedEditor }
    e.presentation.isEnabled = editor != null && UndoManager.getInstance(project).isRedoAvailable(editor)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    UndoManager.getInstance(project).redo(FileEditorManager.getInstance(project).selectedEditor)
  }
}
