package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.ContextStepImpl
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project

/**
 * Coordinates the execution of an agentic loop. It handles the initialization
 * and management of the context for the interaction, submitting user queries,
 * and running the harness to process tool calls.
 */
class AgentExecutor(
  private val trajectory: TrajectoryImpl,
  private val toolProcessor: ToolCallProcessor,
  private val project: Project,
) {

  /**
   * Submits a user query to the agent and runs the trajectory harness.
   *
   * @param query The user's natural language input.
   * @param model The language model API to use for generation.
   * @param runConfig The run configuration.
   * @param generationConfig The generation parameters.
   * @param contextSteps Optional list of context strings to include in the trajectory.
   */
  suspend fun submitUserQuery(
    query: String,
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
    contextSteps: List<String> = emptyList(),
  ) {
    val context = InvocationContext.create(project, model, runConfig, generationConfig)
    // Context steps are added before the query, so they come before it in the trajectory. An empty
    // list adds nothing.
    trajectory.addSteps(contextSteps.map { ContextStepImpl(it) })
    trajectory.addStep(UserQueryStepImpl(query))
    run(context)
  }

  /**
   * Invokes a sub-agent within the existing trajectory context.
   *
   * @param agentQuery Optional query to seed the sub-agent.
   * @param parentContext The context of the parent agent.
   */
  suspend fun runSubAgent(agentQuery: String?, parentContext: InvocationContext) {
    // The sub-agent writes into the same trajectory as its parent. Only the context is derived.
    val context = parentContext.makeSubAgentContext()
    // With a null query the sub-agent runs on the existing steps alone.
    if (agentQuery != null) {
      trajectory.addStep(UserQueryStepImpl(agentQuery))
    }
    run(context)
  }

  private suspend fun run(context: InvocationContext) {
    val harness = TrajectoryHarness.getDefaultHarness()
    harness.run(trajectory, context, toolProcessor)
    // This runs after the harness returns, so ephemeral steps stay visible for the whole run,
    // including any nested sub-agent runs.
    trajectory.cleanUpEphemeralSteps()
  }
}
