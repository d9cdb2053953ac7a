/*
 * Exposes a tool that takes a single task ID and builds status texts from it. It hands the work to
 * TaskDetailsHandler, giving it both the tool context and the arguments. Restoring a saved call
 * goes unchanged to the Tool default.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.serialization.Serializable

/** Fetch details of a specific task from the current plan. */
@ToolResult(description = "The details of the task")
@ToolDescription(summary = "Fetch details of a specific task from the current plan.")
class GetTaskDetailsTool : Tool<GetTaskDetailsTool.Args> {

  /**
   * Fixed identifier exposed through Tool.name; it differs from the class name.
   */
  override val name = "get_task_details"

  /**
   * @param task_id: The ID of the task to retrieve.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "The ID of the task to retrieve.")
    val task_id: String
  )

  /**
   * Both texts embed the raw task_id, so ID 7 yields Fetching task details for task 7, with no
   * trimming or validation.
   */
  override fun getRunningDisplayText(args: Args): String =
    "Fetching task details for task ${args.task_id}"

  override fun getCompletedDisplayText(args: Args): String =
    "Task details fetched for task ${args.task_id}."

  /**
   * A new handler is built for each call, and it receives the arguments along with the context.
   */
  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    TaskDetailsHandler(context, args)

  /**
   * The override adds only the background-thread requirement and returns whatever the Tool default
   * gives, which may be null.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata
  ): ToolHandler? {
    return super.restoreHandler(project, args, response, metadata)
  }
}
