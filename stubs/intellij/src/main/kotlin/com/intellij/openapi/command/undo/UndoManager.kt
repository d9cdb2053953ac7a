// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.undo.UndoManager: the undoable steps performed in a
// project, kept in order; undo takes back the last one (whatever editor is asked about), redo does it again.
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
    synchronized(performed) {
      performed += action
      undone.clear()
    }
  }

  fun isUndoAvailable(editor: FileEditor?): Boolean = synchronized(performed) { performed.isNotEmpty() }

  fun isRedoAvailable(editor: FileEditor?): Boolean = synchronized(performed) { undone.isNotEmpty() }

  fun undo(editor: FileEditor?) {
    val action = synchronized(performed) { performed.removeLastOrNull()?.also { undone += it } } ?: return
    action.undo()
  }

  fun redo(editor: FileEditor?) {
    val action = synchronized(performed) { undone.removeLastOrNull()?.also { performed += it } } ?: return
    action.redo()
  }

  /** The undo action's name and description: this host names no steps. */
  fun getUndoActionNameAndDescription(editor: FileEditor?): Pair<String, String> = "Undo" to "Undo the last step"

  /** The redo action's name and description: this host names no steps. */
  fun getRedoActionNameAndDescription(editor: FileEditor?): Pair<String, String> = "Redo" to "Redo the last undone step"

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }
}
