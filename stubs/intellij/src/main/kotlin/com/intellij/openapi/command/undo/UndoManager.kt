// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.undo.UndoManager: the undoable steps performed in a
// project, kept in order; undo takes back the last one, redo does again the last one undone (text edits themselves
// are not recorded by this host).
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class UndoManager(private val project: Project) {
  private val performed = mutableListOf<UndoableAction>()
  private val undone = mutableListOf<UndoableAction>()

  fun undoableActionPerformed(action: UndoableAction) {
    synchronized(performed) { performed += action; undone.clear() }
  }

  fun isUndoAvailable(editor: FileEditor?): Boolean = synchronized(performed) { performed.isNotEmpty() }

  fun isRedoAvailable(editor: FileEditor?): Boolean = synchronized(performed) { undone.isNotEmpty() }

  fun undo(editor: FileEditor?) {
    synchronized(performed) { performed.removeLastOrNull()?.also { undone += it } }?.undo()
  }

  fun redo(editor: FileEditor?) {
    synchronized(performed) { undone.removeLastOrNull()?.also { performed += it } }?.redo()
  }

  /** The undo action's name and description for [editor]. */
  fun getUndoActionNameAndDescription(editor: FileEditor?): Pair<String, String> =
    if (isUndoAvailable(editor)) "Undo" to "Undo the last change" else "Undo" to "Nothing to undo"

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }
}
