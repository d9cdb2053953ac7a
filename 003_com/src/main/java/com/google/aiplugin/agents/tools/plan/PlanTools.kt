/*
 * Two tools let the model keep one plan per session in PlanManager: write_initial_plan replaces
 * the session's plan with the given steps, none done, and complete_step adds a step number to that
 * plan's completed set. Both find the session through the tool context's invocation context, so
 * complete_step fails until a plan has been written.
 */
package com.google.aiplugin.agents.tools.plan

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

/** Writes the session's plan. */
@ToolDescription(summary = "Writes the plan for the task: its steps, in order")
class WriteInitialPlanTool : Tool<WriteInitialPlanTool.Args> {
  data class Args(@ToolArgument("The steps of the plan, in order") val steps: List<String>)

  override val name = "write_initial_plan"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response {
      // Without a session id there is no key to store the plan under, so the call fails.
      val sessionId = context.invocationContext?.sessionId
        ?: return Response.error("no session to keep a plan in", Response.ToolExecutionStatus.ERROR_OCCURRED)
      PlanManager.setPlan(sessionId, Plan(args.steps))
      return Response.success("The plan has ${args.steps.size} steps.")
    }
  }
}

/** Marks a step of the session's plan done. */
@ToolDescription(summary = "Marks a step of the plan as completed, by its number (from 1)")
class CompleteStepTool : Tool<CompleteStepTool.Args> {
  data class Args(@ToolArgument("The number of the completed step, from 1") val step: Int)

  override val name = "complete_step"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response {
      val sessionId = context.invocationContext?.sessionId
      val plan = PlanManager.getPlan(sessionId)
        ?: return Response.error("there is no plan", Response.ToolExecutionStatus.ERROR_OCCURRED)
      // Steps count from 1, as promptString numbers them; for a three-step plan only 1, 2 and 3
      // pass.
      if (args.step !in 1..plan.steps.size) {
        return Response.error("the plan has no step ${args.step}", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      // The id is non-null here, since getPlan gives null for a null id; completing a step twice
      // leaves the set unchanged.
      PlanManager.setPlan(sessionId!!, plan.copy(completed = plan.completed + args.step))
      return Response.success("Step ${args.step} is completed.")
    }
  }
}
