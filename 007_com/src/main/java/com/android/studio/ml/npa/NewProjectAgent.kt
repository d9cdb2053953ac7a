package com.android.studio.ml.npa

import com.android.studio.ml.npa.tools.MemoryTools
import com.android.studio.ml.npa.tools.PlanTools
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolsProvider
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
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    // The flow is cold, so no LlmAgent is built or run until a collector subscribes, and each
    // collection builds a fresh one. It gets the chat's tools and the planner's tools, which keep
    // the plan in .agent/plan.md.
    return flow {
      val tools = ToolsProvider.getTools(context.project) + PlanTools(MemoryTools("global_memory")).tools
      val llmAgent = LlmAgent(promptProvider = NewProjectPromptProvider(appDetails), tools = tools)
      val runConfig = RunConfig(200)
      emitAll(llmAgent.run(context, model, userPrompt, runConfig, generationConfig))
    }
  }
}
