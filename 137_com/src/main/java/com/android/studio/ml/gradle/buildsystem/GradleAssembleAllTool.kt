/*
 * Starts a Gradle build of the assemble tasks of the project's sub-projects, tests included, for a
 * request with no arguments. createHandler resolves a Gradle path with GradlePathFinder and asks
 * GradleTaskFinder for the assemble tasks under that path with includeTest set. It joins them into
 * one space-separated string and passes it with the context to GradleBuildHandler. If the path
 * lookup throws IllegalStateException, the returned handler answers with a missing-data error. A
 * restored call reuses the saved response.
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
 * current Android Studio project, including the associated test code.
 */
@ToolDescription(
  summary = "Assembles all sub-projects in the current project using Gradle",
  description = "Use this tool to run assemble tasks on all the sub-projects in the current project, including tests.",
)
@ToolResult(description = "The output of the gradle build process")
class GradleAssembleAllTool() : Tool<NoArgs>, GradleTool<NoArgs> {

  /**
   * A compile-time constant, so the tool name can be referenced without an instance.
   */
  companion object {
    const val NAME = "gradle_assemble_all"
  }

  override val name: String = NAME

  @Nls
  override fun getRunningDisplayText(args: NoArgs): String {
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.assembleAll.running")
  }

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String {
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.assembleAll.completed")
  }

  /**
   * The path lookup and task discovery run when the handler is created, not in handle, so the task
   * list is fixed at that moment.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    val gradlePath =
      try {
        // Only IllegalStateException is caught; it becomes a handler that reports the error, so
        // the caller still gets a ToolHandler. If the exception has no message, a fixed text is
        // used instead.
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
    // Tasks are joined with single spaces, e.g. ["a", "b"] becomes "a b"; an empty list gives an
    // empty string.
    val gradleAssembleTasks = assembleTasks.joinToString(" ")
    return GradleBuildHandler(context, gradleAssembleTasks)
  }

  /**
   * It does not call GradlePathFinder or GradleTaskFinder; it only wraps the response that was
   * stored for the earlier call.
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

  /**
   * The bundle is read on every access, so the text follows the bundle's current lookup.
   */
  override val statusMessage: String
    get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.gradle.assembleAll.status")
}
