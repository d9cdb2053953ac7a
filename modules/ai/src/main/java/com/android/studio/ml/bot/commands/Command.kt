package com.android.studio.ml.bot.commands

/** The chat's command sets ([BotCommands], [IdeCommands]). */
interface Commands {
  /** Runs the action registered under [actionId] ([runAction]); one that is not registered fails. */
  fun runAction(environment: Environment, actionId: String, message: String): Result {
    val action = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId)
      ?: return Result("No action `$actionId` in this IDE", false)
    return runAction(environment, action, message)
  }

  /**
   * Runs [action] as a click would, in the project's context with its selected editor, and answers [message]; an
   * action disabled there fails.
   */
  fun runAction(environment: Environment, action: com.intellij.openapi.actionSystem.AnAction, message: String): Result {
    val project = environment.project
    val dataContext = com.intellij.openapi.actionSystem.impl.SimpleDataContext.builder()
      .add(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT, project)
      .add(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR, com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).selectedTextEditor)
      .build()
    val event = com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext("StudioBot", null, dataContext)
    action.update(event)
    if (!event.presentation.isEnabled) return Result("Can't run ${action.templateText ?: "this action"} here", false)
    action.actionPerformed(event)
    return Result(message)
  }
}

/**
 * A local command of the chat, typed as `/name` (or an alias) followed by its arguments. [hidden] ones are left out of
 * `/help` unless named; [arguments] describes what it takes, shown by `/help` as its [parameters].
 */
abstract class Command(
  val name: String,
  val description: String,
  val aliases: List<String> = emptyList(),
  arguments: String = "",
  val showInCompletion: Boolean = false,
  var hidden: Boolean = true,
  val isExperimental: Boolean = false,
) {
  val parameters: String = arguments

  abstract fun perform(environment: Environment, arguments: List<String>): Result

  override fun toString(): String = "/$name"
}

/** What a [Command] answers: the text to show (none for commands that only act) and whether it succeeded. */
class Result(val message: String = "", val status: InterpreterResult.Status = InterpreterResult.Status.OK) {
  constructor(message: String, status: Boolean) :
    this(message, if (status) InterpreterResult.Status.OK else InterpreterResult.Status.ERROR)
}

/**
 * Where a command writes its output: the given [path] (`~` is the home folder, a relative path is under the working
 * folder), else a new file named after [baseName] with [extension] in the temporary folder.
 */
fun getOutputFile(path: String?, baseName: String, extension: String): java.nio.file.Path =
  if (path != null) {
    java.nio.file.Path.of(path.replaceFirst(Regex("^~(?=/|$)"), Regex.escapeReplacement(System.getProperty("user.home")))).toAbsolutePath()
  } else {
    java.nio.file.Files.createTempFile("$baseName-", extension)
  }
