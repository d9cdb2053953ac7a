// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.undo.UndoManager: the undoable steps performed in a
// project, kept in order (this host's Edit menu has no Undo; the steps are only recorded).
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class UndoManager(private val project: Project) {
  private val performed = mutableListOf<UndoableAction>()

  fun undoableActionPerformed(action: UndoableAction) {
    synchronized(performed) { performed += action }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }
}
