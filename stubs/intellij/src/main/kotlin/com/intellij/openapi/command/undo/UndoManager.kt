// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.undo.UndoManager: this host records no undo history,
// so there is never anything to undo or redo.
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class UndoManager(@Suppress("unused") val project: Project) {
  fun isUndoAvailable(editor: FileEditor?): Boolean = false

  fun isRedoAvailable(editor: FileEditor?): Boolean = false

  fun undo(editor: FileEditor?) {}

  fun redo(editor: FileEditor?) {}

  /** The undo action's name and description for [editor]: with no history, the plain action's. */
  fun getUndoActionNameAndDescription(editor: FileEditor?): Pair<String, String> = "Undo" to "Nothing to undo"

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }
}
