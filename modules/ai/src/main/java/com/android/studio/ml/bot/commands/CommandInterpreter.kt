package com.android.studio.ml.bot.commands

import com.intellij.openapi.project.Project

/**
 * Runs a query that is a local command of the chat instead of sending it. The local commands (007's CommandRegistry)
 * are not built here, so no query is one: each goes to the model.
 */
interface CommandInterpreter {
  /** True when [text] was a command and has been run. */
  suspend fun interpret(project: Project, text: String): Boolean = false

  companion object {
    private val instance = object : CommandInterpreter {}

    fun getInstance(): CommandInterpreter = instance
  }
}
