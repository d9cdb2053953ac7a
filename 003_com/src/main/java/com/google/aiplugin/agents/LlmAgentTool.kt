package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.agents.prompts.UriContentPrompt
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.Flow

/**
 * [AgentTool] that runs another [LlmAgent]
 *
 * @param name - Name of the agent tool
 * @param description - description of the agent tool
 * @param agent - the actual [LlmAgent]
 * @param model - the model being used by [agent]
 * @param runConfig - run configuration for the agent
 * @param generationConfig - generation configuration for the agent
 */
public class LlmAgentTool(
  override val name: String,
  override val description: String,
  internal val agent: LlmAgent,
  internal val model: Model,
  internal val runConfig: RunConfig,
  internal val generationConfig: GenerationConfig,
) : AgentTool<LlmAgentToolArgs> {
  /**
   * Args are captured now, but the nested agent only starts when run is called. It uses this
   * tool's model and configs rather than the caller's.
   */
  override fun createHandler(context: ToolContext, args: LlmAgentToolArgs): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(invocationContext: InvocationContext): Flow<Content> {
        // Handle image Uri
        val prompt =
          UriContentPrompt().buildPromptWithUri(invocationContext.project, args.prompt, args.imageUriList)
        // Returns the inner agent's flow uncollected. The caller drives execution and receives its
        // content.
        return agent.run(
          context = invocationContext,
          model = model,
          prompt = prompt,
          runConfig = runConfig,
          generationConfig = generationConfig,
        )
      }
    }
  }
}
