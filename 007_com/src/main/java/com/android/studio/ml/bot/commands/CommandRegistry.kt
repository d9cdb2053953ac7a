/*
 * Defines a fixed list of chat commands as anonymous Command subclasses. Each forwards its
 * arguments, together with parts of the Environment it receives, to BotCommands or IdeCommands.
 * findCommand scans that list in order to resolve a typed name or alias. The model, invoke and
 * devmode commands set their hidden flag at construction, from whether the application runs in
 * internal mode.
 */
package com.android.studio.ml.bot.commands

import com.intellij.openapi.application.ApplicationManager

/**
 * A singleton, so the list, including the internal-mode checks, is built only once, on first
 * access.
 */
object CommandRegistry {
  /**
   * Order matters, because findCommand returns the first entry whose name or alias matches.
   */
  val commands: List<Command> = listOf(
    object : Command("help", "This message", aliases = listOf("?"), arguments = "[command]", hidden = false) {
      // Passes the optional command name through unchanged.
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.help(arguments)
      }
    },
    object : Command("clear", "Clears history", showInCompletion = true, hidden = false) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        // Clearing depends on the response mode. The command returns an empty Result afterwards.
        BotCommands.clearBotHistory(environment.responseMode)
        return Result()
      }
    },
    object : Command("history", "Lists history, invoke with !<num>", showInCompletion = true, hidden = false) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        // Gets the whole environment, which carries the query history, rather than a single field.
        return BotCommands.history(environment)
      }
    },
    object : Command(
      "close", "Close the window", aliases = listOf("quit", "exit"), showInCompletion = true, hidden = false
    ) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.close(environment.project)
      }
    },
    object : Command(
      "save", "Saves the conversation to a file (and copies to the clipboard)",
      arguments = "[path.txt | path.md | path.html ] [--last count] [--no-color] [--no-icons] ",
      showInCompletion = true, hidden = false
    ) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        // Options such as --last and --no-color are left to BotCommands.save. This layer passes
        // the tokens on untouched.
        return BotCommands.save(environment, arguments)
      }
    },
    object : Command(
      "copy", "Copies the conversation to the clipboard", arguments = "[--last count] [--no_markdown]",
      showInCompletion = true
    ) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        // The copy commands forward only the arguments and the response mode, not the project.
        return BotCommands.copy(arguments, environment.responseMode)
      }
    },
    object : Command(
      "copyprompt", "Copies the last prompt (in proto/json format) sent to the clipboard", showInCompletion = true
    ) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.copyprompt(arguments, environment.responseMode)
      }
    },
    object : Command(
      "copyresponse", "Copies the last prompt (in proto/json format) sent to the clipboard", showInCompletion = true
    ) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.copyresponse(arguments, environment.responseMode)
      }
    },
    object : Command("about", "Shows version info", showInCompletion = true) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.about(environment)
      }
    },
    object : Command(
      "bug", "Send feedback or report bugs", arguments = "[initial description]", showInCompletion = true
    ) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.bug(environment, arguments)
      }
    },
    object : Command(
      "mcp",
      "List configured Model Context Protocol (MCP) servers, their connection status, server details, and available tools",
      arguments = "[desc|nodesc|schema]",
      showInCompletion = true
    ) {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.mcp(environment, arguments)
      }
    },
    object : Command("model", "List or switch models") {
      init {
        // Evaluated once, when this object is built. A later change to the internal flag during
        // the session does not update it.
        hidden = !ApplicationManager.getApplication().isInternal
      }

      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.model(arguments)
      }
    },
    object : Command("invoke", "Invoke tool", arguments = "<tool_name(argName=value,...)>") {
      init {
        // The same one-time internal-mode check as for model.
        hidden = !ApplicationManager.getApplication().isInternal
      }

      override fun perform(environment: Environment, arguments: List<String>): Result {
        // The documented argument form is the call syntax that CallParser reads. The list is
        // handed on whole.
        return BotCommands.invoke(arguments, environment)
      }
    },
    object : Command("tools", "List available tools", arguments = "[`desc`|`nodesc`] [filters]") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.tools(environment, arguments)
      }
    },
    object : Command("devmode", "Development mode", aliases = listOf("dev")) {
      init {
        // Also fixed at construction from the internal flag.
        hidden = !ApplicationManager.getApplication().isInternal
      }

      override fun perform(environment: Environment, arguments: List<String>): Result {
        return BotCommands.devMode(arguments)
      }
    },
    object : Command("sync", "Performs a Gradle sync") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        // IDE actions go to IdeCommands rather than BotCommands, and this one ignores its
        // arguments.
        return IdeCommands.gradleSync(environment)
      }
    },
    object : Command("terminal", "Opens the terminal") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return IdeCommands.terminal(environment)
      }
    },
    object : Command("split", "Splits the current editor", arguments = "[down|right]") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        // The direction word, if any, is passed on unchanged for IdeCommands to interpret.
        return IdeCommands.split(environment, arguments)
      }
    },
    object : Command("unsplit", "Unsplits all editor windows") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return IdeCommands.unsplit(environment)
      }
    },
    object : Command("undo", "Undoes the last change in the editor") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return IdeCommands.undo(environment)
      }
    },
    object : Command("redo", "Redoes the last undone change in the editor") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return IdeCommands.redo(environment)
      }
    },
    object : Command("reformat", "Reformats the code in the editor") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return IdeCommands.reformat(environment, arguments)
      }
    },
    object : Command("rename", "Renames a symbol", arguments = "<symbol> to <newName>") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        return IdeCommands.rename(environment, arguments)
      }
    },
    object : Command("open", "Opens files, URLs, the manifest, symbols or the test of the current file", arguments = "[path[:line] | url | manifest | symbol | test]...") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        // Several targets can be given in one call, as the trailing ellipsis in the argument hint
        // shows.
        return IdeCommands.open(environment, arguments)
      }
    },
    object : Command("test", "Navigates between test code and production code") {
      override fun perform(environment: Environment, arguments: List<String>): Result {
        // Takes no arguments, and any given are ignored.
        return IdeCommands.gotoTest(environment)
      }
    }
  )

  /**
   * Name matching is exact and case-sensitive, but aliases ignore case. So `Help` finds nothing
   * while `QUIT` finds close. Hidden commands are still returned. Returns null when nothing
   * matches, including for an empty name.
   */
  fun findCommand(name: String): Command? {
    for (action in commands) {
      if (action.name == name || action.aliases.any { it.equals(name, ignoreCase = true) }) {
        return action
      }
    }
    return null
  }

}
