// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.undo.UndoableAction: a step the undo manager can
// undo and redo.
package com.intellij.openapi.command.undo

interface UndoableAction {
  fun undo()

  fun redo()
}
