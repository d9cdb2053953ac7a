package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Each instance carries one user request, which the prompt provider sends as the user message.
 */
class NewProjectAgent(private val appDetails: String) : Agent {
  override val isEnabled: Boolean = true

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    userPrompt: Prompt,
    tools: Set<Tool<*>>,
    runConfig: RunConfig,
  ): Flow<Content> {
    // The flow is cold, so no LlmAgent is built or run until a collector subscribes, and each
    // collection builds a fresh one.
    return flow {
      val llmAgent = LlmAgent(NewProjectPromptProvider(appDetails))
      val runConfig = RunConfig(200)
      emitAll(llmAgent.run(context, model, userPrompt, tools, runConfig))
    }
  }
}
