package com.google.studiobot.agentsdk.conversations

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.toPromptFunction
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.AgentExecutor
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.SystemStepImpl
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import java.util.UUID

/**
 * A conversation with an agent of [agentConfiguration]: its trajectory keeps every step of the runs, which start with
 * the system prompt and the tools offered (those of the configuration's tool sets, or all of the project's tools when
 * no provider answers for them).
 */
class Conversation(val project: Project, val agentConfiguration: AgentConfiguration, val id: String = UUID.randomUUID().toString()) {
  private val trajectoryImpl = TrajectoryImpl(id)

  val trajectory: Trajectory get() = trajectoryImpl

  private val tools: List<Tool<*>> by lazy {
    agentConfiguration.tools.mapNotNull { ToolsProvider.getInstance(project, it) }.flatMap { it.tools }
      .ifEmpty { com.google.aiplugin.agents.ToolsProvider.getTools(project).toList() }
  }

  /** Runs the agent on [query] with [model], after the system prompt and the tools when this is the first query. */
  suspend fun submitUserQuery(query: String, model: ModelApi, runConfig: RunConfig, generationConfig: GenerationConfig) {
    if (trajectoryImpl.steps.isEmpty()) {
      agentConfiguration.systemPrompt?.let { trajectoryImpl.addStep(SystemStepImpl(it)) }
      trajectoryImpl.addStep(FunctionStepImpl(tools.map { it.toPromptFunction() }))
    }
    AgentExecutor(trajectoryImpl, ToolCallProcessorImpl(tools), project).submitUserQuery(query, model, runConfig, generationConfig)
  }
}
