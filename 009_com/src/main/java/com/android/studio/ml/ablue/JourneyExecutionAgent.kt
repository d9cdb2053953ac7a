/*
 * Runs a list of journey actions in sequence as one agent, streaming every action's output into a
 * single flow after a leading debug line. For each action, a fresh `DeviceInteractionAgent` runs
 * with a new context built from the caller's project and its own `RunConfig`. The incoming prompt
 * and `runConfig` are not used.
 */
package com.android.studio.ml.ablue

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.defaultRetryConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class JourneyExecutionAgent(val actions: List<JourneyAction>) : Agent {

  override val isEnabled: Boolean = true

  override val managesOwnPromptHistory: Boolean = true

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> =
    flow {
      emit(Content.TextContent("DEBUG: We are about to run a Journey.\n"))
      if (actions.isEmpty()) {
        // With no actions, this notice follows the debug line and the loop is skipped, so the flow
        // ends there.
        emit(Content.TextContent("There were no action selected"))
      }
      for (action in actions) {
        val deviceAgent = DeviceInteractionAgent(action)
        val ctx = InvocationContext(context.project)
        val config = RunConfig(100 * 10, defaultRetryConfig)
        val flow = deviceAgent.run(ctx, model, config, generationConfig)
        // `emitAll` collects the whole device flow before the next action starts. An exception
        // from one action ends the journey flow.
        emitAll(flow)
      }
    }
}
