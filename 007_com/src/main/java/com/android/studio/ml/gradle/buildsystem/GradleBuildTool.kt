package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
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
