/*
 * Offers a Gradle build of the project's assemble tasks as the gradle_build agent tool, with no
 * arguments. createHandler resolves the Gradle path through GradlePathFinder and collects assemble
 * tasks from GradleTaskFinder with includeTest set to true. It joins them with spaces and gives
 * that string to GradleBuildHandler. If the path cannot be resolved (IllegalStateException), the
 * returned handler answers with a missing-data error. restoreHandler builds no task list and wraps
 * the saved response in GradleBuildRestoredHandler.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.studiobot.agentsdk.tools.NoArgs
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import org.jetbrains.annotations.Nls

/**
 * Represents a tool that triggers the assemble tasks of Gradle projects and sub-projects in the
 * current Android Studio project.
 */
@ToolDescription(
  summary = "Builds the current project using Gradle",
  description = "Use this tool to build all the applications present in the current project.",
)
@ToolResult(description = "The output of the gradle build process")
class GradleBuildGenericTool : Tool<NoArgs>, GradleTool<NoArgs> {

  /**
   * The name is a literal with no companion constant, so the string is reachable only through an
   * instance.
   */
  override val name: String = "gradle_build"

  @Nls
  override fun getRunningDisplayText(args: NoArgs): String {
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.generic.running")
  }

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String {
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.generic.completed")
  }

  /**
   * All work before the return happens at creation time; the joined task string fixed here is,
   * besides the context, all GradleBuildHandler receives.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    val gradlePath =
      try {
        // If the path cannot be found, an error handler is returned instead of throwing, so the
        // caller still gets a ToolHandler; a missing exception message falls back to a fixed text.
        GradlePathFinder.suggestGradlePathForAgent(context.project)
      } catch (e: IllegalStateException) {
        return object : ToolHandler {
          override suspend fun handle(): Response =
            Response.error(
              e.message ?: "Unable to find the Gradle path",
              Response.ToolExecutionStatus.GRADLE_ERR_MISSING_DATA,
            )
        }
      }
    val assembleTasks =
      GradleTaskFinder(context.project).suggestAssembleTasksForAgent(gradlePath, includeTest = true)
    // For example, tasks ["a", "b"] give "a b"; an empty task list gives an empty string.
    val gradleAssembleTasks = assembleTasks.joinToString(" ")
    return GradleBuildHandler(context, gradleAssembleTasks)
  }

  /**
   * Nothing is recomputed here; the stored response from the earlier call is handed to
   * GradleBuildRestoredHandler.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: NoArgs,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? {
    // Handler should already have a result.
    return GradleBuildRestoredHandler(response)
  }
}
