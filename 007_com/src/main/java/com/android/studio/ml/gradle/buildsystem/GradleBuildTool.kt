package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.project.Project

/**
 * A tool to execute a Gradle build with a list of tasks as input. The payload is
 * the list of tasks and the response is the logs for the build.
 */
class GradleBuildTool: Tool<TaskList> {

  override val name = NAME;
  override val description =
    """
      |Executes Gradle tasks on the current project using Gradle.
      |
      |Input: the list of Gradle tasks to run.
      |
      |Returns the output of the gradle build process.
      """.trimMargin()

  override fun createHandler(context: ToolContext, args: TaskList): ToolHandler =
      GradleBuildHandler(context, args.tasks)

  /**
   * Rebuilds a handler from the saved response without running the build again, so project and
   * args are not used.
   */
  override fun restoreHandler(project: Project, args: TaskList, response: Response): ToolHandler =
    GradleBuildRestoredHandler(response)

  override val statusMessage: String = "Building Gradle project..."

  override fun getDisplayText(args: TaskList): String {
    return super.getDisplayText(args)
  }

  companion object {
    /**
     * Also used as this tool's name, so other code can refer to the tool without creating an
     * instance.
     */
    const val NAME = "gradle_build"
  }
}

// Prefixes and suffixes of build status messages.
private const val BUILD_FINISHED_PREFIX = "Build finished"
private const val BUILD_FAILURE_PREFIX = "Build Failed"
private const val BUILD_SUCCESSFUL_SUFFIX = "successfully"
private const val BUILD_ERROR_SUFFIX = "with errors"

// Maximum number of raw console lines to keep before truncating.
internal const val MAX_CONSOLE_LINES = 1000

/**
 * Formats the given instance of [BuildEvent.Error] into a string suitable to be consumed by LLM.
 */
internal fun formatErrorForLlm(evt: BuildEvent.Error) = buildString {
  val startLine = evt.filePosition.getStartLine();
  val endLine = evt.filePosition.getEndLine();

  val line = if (endLine > startLine) {
              "at lines ${startLine}-${endLine}"
             } else {
              "at line $startLine"
             }
  append("In ${evt.path}, $line:\n")
  append("${evt.severity.name}: ${evt.message}\n")
}

/**
 * Formats the given instance of [BuildEvent.Error] into a string suitable to be shown in the console.
 */
internal fun formatErrorForConsole(evt: BuildEvent.Error) = buildString {
  append("At ${evt.path}:${evt.filePosition.getStartLine()}")
  // Adds the range end only for multi-line errors, giving "At path:12-15," or "At path:12,".
  if (evt.filePosition.getEndLine() > evt.filePosition.getStartLine()) {
    append("-${evt.filePosition.getEndLine()}")
  }

  append(",\n")
  append("${evt.severity.name}: ${evt.message}\n")
}

/**
 * Replace the last line of this StringBuilder with the provided replacement string.
 */
@VisibleForTesting
fun StringBuilder.replaceLastLineWith(replacement: String) {
  // A trailing newline leaves an empty last line, so the replacement is appended: "a\n" becomes
  // "a\nc".
  val lastLineStartIndex = this.lastIndexOf("\n")

  if (lastLineStartIndex >= 0) {
    this.replace(lastLineStartIndex + 1, this.length, replacement)
  } else {
    // With no newline the whole builder is one line and is fully replaced.
    this.replace(0, this.length, replacement)
  }
}
