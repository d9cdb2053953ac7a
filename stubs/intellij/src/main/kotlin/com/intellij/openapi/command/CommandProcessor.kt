// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.CommandProcessor: runs a command (this host keeps
// no undo history, so a command is its runnable; as after a write command, the edited documents are saved).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor private constructor() {
  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) {
    runnable.run()
    com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments()
  }

  /** Makes the current command undoable from any file ([project]'s); this host keeps no undo history. */
  fun markCurrentCommandAsGlobal(project: Project?) {}

  companion object {
    private val instance = CommandProcessor()

    @JvmStatic fun getInstance(): CommandProcessor = instance
  }
}
