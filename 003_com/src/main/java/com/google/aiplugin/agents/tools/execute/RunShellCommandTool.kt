package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlin.text.Regex
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.VisibleForTesting

/**
 * Tool for executing shell commands.
 */
class RunShellCommandTool : Tool<RunShellCommandArgs> {

  override val name: String = "run_shell_command"

  override fun getRunningDisplayText(args: RunShellCommandArgs): @Nls String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.runShellCommand.running", args.command)
  }

  override fun getCompletedDisplayText(args: RunShellCommandArgs): @Nls String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.runShellCommand.completed", args.command)
  }

  override val icon: BasicToolIcon = BasicToolIcon.EXECUTE

  override val toolDescription: ToolDescription get() {
    return ToolDescription(
      if (SystemInfo.isWindows) {
        "Executes a shell command in PowerShell (the default) or cmd on Windows"
      } else {
        "Executes a shell command in bash (the default) or sh"
      },
      "Executes as `${if (SystemInfo.isWindows) "powershell.exe -NoProfile -Command <command>" else "bash -c <command>"}`. " +
        "Supports background processes ${if (SystemInfo.isWindows) "via `Start-Process` or `Start-Job`" else "with `&`. The command runs in its own process group, which can be signaled via `kill ... -PGID`"}.",
      "The interactive argument, when set to true, enables a full pseudo-terminal (pty) session, allowing for real-time input and output suitable for interactive applications such as handling pagers, CLI wizards like gcloud init, arrow key navigation through menus, etc. Use this for commands that are designed to be run interactively in a terminal.\n" +
        "\n" +
        "**IMPORTANT**: Only use this tool if you don't have a better special purpose tool!!\n" +
        "For example:\n" +
        "* Don't use `sed -i` to edit files, use write_file or replace_text.\n" +
        "* Don't run `find` and `grep` in a shell when you can use the built-in find_declaration, find_usages, find_files and built-in grep tool -- these operate on an always up to date index of the whole project and are faster and more accurate!\n" +
        "* You can run shell tools only when there aren't built-in alternatives that offer the same functionality. A common scenario where this is true is operating on files outside the project directory.",
    )
  }

  override fun getToolResult(): ToolResult {
    val description = buildString {
      append("The following information is returned:").appendLine()
      appendLine()
      appendLine("* Command: Executed command.")
      appendLine("* Directory: Directory where command was executed, or `(root)`. If the directory could not be determined, `(unknown)` is returned.")
      appendLine("* Stdout: Output and error streams combined. Can be `$EMPTY_OUTPUT` or partial on error and for any unwaited background processes.")
      appendLine("* Stderr: Always `$CAPTURED_IN_STDOUT` as the PTY merges both streams")
      appendLine("* Error: Error or `(none)` if no error was reported for the subprocess.")
      appendLine("* Exit Code: Exit code or `(none)` if terminated by signal.")
      appendLine("* Signal: Signal number or `(none)` if no signal was received.")
      if (SystemInfo.isWindows) {
        appendLine("* Background PIDs: Always `(none)` on Windows.")
      } else {
        appendLine("* Background PIDs: List of background processes started or `(none)`.")
      }
      appendLine("* Process Group PGID: Process group started or `(none)`.")
      appendLine()
    }
    return ToolResult(description)
  }

  override fun getToolArgument(argumentName: String): ToolArgument? {
    return when (argumentName) {
      "shell" -> {
        val shellDescription = if (SystemInfo.isWindows) {
          "Shell name -- either \"powershell\" (default) or \"cmd\""
        } else {
          "Shell name -- either \"bash\" (default) or \"sh\""
        }
        ToolArgument(shellDescription)
      }
      else -> null
    }
  }

  override fun createHandler(
    context: ToolContext,
    args: RunShellCommandArgs,
  ): RunShellCommandHandler {
    return RunShellCommandHandler(context, args)
  }

  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: RunShellCommandArgs,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler {
    return RestoredRunShellCommandHandler(this, project, args, response)
  }
}

/**
 * Constants used by the run_shell_command tool.
 */
const val EMPTY_OUTPUT: String = "(empty)"
const val CAPTURED_IN_STDOUT: String = "(captured in stdout)"

/**
 * Maximum length limit for command output (1 MB).
 */
const val MAX_OUTPUT_SIZE: Int = 1024 * 1024

private const val ESC = '\u001b' // ASCII Escape character
private const val BEL = '\u0007' // ASCII Bell character

const val INCLUDE_COMMAND_IN_OUTPUT = false

// Default timeout for command execution in milliseconds (10 minutes)
@VisibleForTesting
var defaultTimeoutMillis: Long = 10 * 60 * 1000L

// If `true`, use PTY for all shell commands:
const val ALWAYS_USE_PTY = true

// If `true`, offers to continue waiting every timeout milliseconds
const val OFFER_WITH_TIMEOUT = true

/**
 * Checks if a value is one of the special values used to indicate missing or captured output.
 */
fun isSpecialValue(value: String): Boolean {
  return value == EMPTY_OUTPUT || value == CAPTURED_IN_STDOUT
}

/**
 * Truncates a string in the middle if it exceeds the given length.
 * @param prefixLength Number of characters to keep from the start.
 * @param suffixLength Number of characters to keep from the end.
 * @return Truncated string or the original if it's shorter.
 */
fun String.truncateMiddle(
  prefixLength: Int = 10 * 1024, // 10 KB
  suffixLength: Int = 50 * 1024, // 50 KB
): String {
  val truncationMessage = "\n... output truncated ...\n"
  val totalRetainedLength = prefixLength + suffixLength + truncationMessage.length

  // Only truncate if the resulting string (prefix + message + suffix)
  // is actually shorter than the original string.
  if (this.length <= totalRetainedLength) {
    return this
  }

  val prefix = this.substring(0, prefixLength)
  val suffix = this.substring(this.length - suffixLength)

  return prefix + truncationMessage + suffix
}

/**
 * Collapses interactive shell output by processing carriage returns (\r) and backspaces (\b)
 * on a per-line basis, correctly handling LF line endings.
 */
fun String.collapseCarriageReturns(): String {
  // Fast exit if no collapsing is needed
  if (!this.contains('\r') && !this.contains('\b')) return this

  return this.split('\n').joinToString("\n") { line ->
    if (!line.contains('\r') && !line.contains('\b')) {
      return@joinToString line
    }

    // Handle Backspaces (\b) destructively
    val sb = StringBuilder()
    for (char in line) {
      if (char == '\b') {
        if (sb.isNotEmpty()) sb.setLength(sb.length - 1)
      } else {
        sb.append(char)
      }
    }
    var resultLine = sb.toString()

    // Handle Carriage Returns (\r) destructively
    if (resultLine.contains('\r')) {
      val parts = resultLine.split('\r')
      if (parts.size > 1) {
        // Return the content after the last CR that isn't empty
        resultLine = parts.lastOrNull { it.isNotEmpty() } ?: parts.last()
      }
    }

    resultLine
  }
}

/**
 * Strips ANSI escape sequences from the string.
 */
fun String.stripAnsi(): String {
  if (!this.contains(ESC)) return this

  val oscRegex = Regex("")

  val csiRegex = Regex("")

  return this
    .replace(oscRegex, "")
    .replace(csiRegex, "")
}
