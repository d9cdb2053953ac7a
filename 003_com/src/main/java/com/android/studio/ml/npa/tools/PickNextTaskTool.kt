/*
 * Exposes a tool that takes no input, returns fixed status texts and builds a PickNextTaskHandler
 * from the tool context alone. According to its annotations, the result reports errors for an
 * empty plan or an unfinished current task, and the picked task is marked IN_PROGRESS with a
 * timer. That work is left to the handler.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.serialization.Serializable

/** Fetch details of the next pending task from the current plan. */
@ToolResult(description = "Returns errors if plan or steps are empty, or if current task is not complete.")
@ToolDescription(
  summary = "Fetch details of the next pending task from the current plan.",
  description = "Marks the task status as IN_PROGRESS and starts a timer for its duration",
)
class PickNextTaskTool : Tool<PickNextTaskTool.Args> {

  override val name = "pick_next_task"

  /**
   * Args has no properties, so every call carries identical input; the class only fills Tool's
   * serializable type parameter.
   */
  @Serializable class Args()

  override fun getRunningDisplayText(args: Args): String = "Fetching the next task from the plan"

  override fun getCompletedDisplayText(args: Args): String = "Next task fetched from the plan."

  /**
   * Unlike GetTaskDetailsTool, the arguments are dropped here and the handler sees only the
   * context.
   */
  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    PickNextTaskHandler(context)

  /**
   * Adds only the background-thread requirement; restoration itself goes to the Tool default,
   * whose result may be null.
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
