// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.CommandProcessor: runs a command (this host keeps
// no undo history, so a command is its runnable).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor private constructor() {
  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) = runnable.run()

  companion object {
    private val instance = CommandProcessor()

    @JvmStatic fun getInstance(): CommandProcessor = instance
  }
}
