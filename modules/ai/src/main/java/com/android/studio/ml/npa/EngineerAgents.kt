/*
 * Runs the coder agent with the critic agent wrapped as a tool it can call, both built by
 * EngineerAgentsProvider with the given tools, and streams the coder's output. A logging session
 * spans the whole run.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgentTool
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * The engineer agents of [EngineerAgentsProvider] on the user's request: the coder agent builds the app and may call
 * the critic agent, which deploys and tests it, as its sub-agent; both get [tools].
 */
class EngineerAgents(private val tools: Set<Tool<*>>) : Agent {
  override val isEnabled = true

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> = flow {
    val loggerFactory = AgentLoggerFactory.getInstance()
    // Opens a top-level session, with no parent, and only when the flow is collected.
    val sessionId = loggerFactory.startSession(context.project, null, "engineers")
    try {
      val provider = EngineerAgentsProvider()
      // The critic gets no sub-agent tools, so it cannot call further agents.
      val critic = provider.getCriticAgent(loggerFactory, sessionId, tools, emptySet())
      // The critic tool uses the model and configs passed to run.
      val criticTool = LlmAgentTool(critic.name, critic.description, critic.agent, model, runConfig, generationConfig)
      val coder = provider.getCoderAgent(loggerFactory, sessionId, tools, setOf(criticTool))
      // The coder runs with RunConfig(200) rather than the runConfig argument, which only the
      // critic tool receives.
      emitAll(coder.agent.run(context, model, prompt, RunConfig(200), generationConfig))
    } finally {
      loggerFactory.endSession(sessionId)
    }
  }
}
