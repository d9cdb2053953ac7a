package com.android.studio.ml.bot.commands

/**
 * Runs a query that is a local command of the chat (`/name arguments`, [CommandRegistry]) instead of sending it: its
 * answer is shown as the reply; a command that only acts leaves nothing to show. Any other query goes to the model.
 */
interface CommandInterpreter {
  fun execute(query: String, environment: Environment): InterpreterResult {
    if (!query.startsWith("/")) return InterpreterResult.AskModel(query)
    val words = query.removePrefix("/").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val command = words.firstOrNull()?.let { CommandRegistry.findCommand(it) }
      ?: return InterpreterResult.LocallyExecuted(
        query,
        InterpreterResult.Status.ERROR,
        "Unknown command `${words.firstOrNull()?.let { "/$it" } ?: "/"}`. Type `/help` for the list of commands.",
      )
    val result = command.perform(environment, words.drop(1))
    return if (result.message.isBlank()) InterpreterResult.NullOutput
    else InterpreterResult.LocallyExecuted(query, result.status, result.message)
  }

  companion object {
    private val instance = object : CommandInterpreter {}

    fun getInstance(): CommandInterpreter = instance
  }
}
