package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext

/** Picks the next pending task of the plan saved in the project (`.agent/plan.md`), marking it in progress. */
class PickNextTaskHandler(private val context: ToolContext) : ToolHandler {
  override suspend fun handle(): Response {
    val planTools = PlanTools()
    val loaded = planTools.reloadPlan(context)
    return if (loaded.executionStatus.isError) loaded else planTools.getNextTask(context)
  }
}
