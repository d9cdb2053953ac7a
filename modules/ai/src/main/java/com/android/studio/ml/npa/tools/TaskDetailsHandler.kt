package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext

/** The details of the task of [args] in the plan saved in the project (`.agent/plan.md`). */
class TaskDetailsHandler(private val context: ToolContext, private val args: GetTaskDetailsTool.Args) : ToolHandler {
  override suspend fun handle(): Response {
    val planTools = PlanTools()
    val loaded = planTools.reloadPlan(context)
    return if (loaded.executionStatus.isError) loaded else planTools.getTaskDetails(context, args.task_id)
  }
}
