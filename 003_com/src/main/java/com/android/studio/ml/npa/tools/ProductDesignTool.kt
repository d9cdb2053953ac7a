/*
 * Wraps an LLM agent as a tool that drafts a project brief for an Android app. Each handler wraps
 * the trimmed project description in fixed instructions and appends user feedback when present. It
 * attaches the image URIs through UriContentPrompt and returns the agent's content flow. The
 * model, run config and generation config are fixed at construction and reused for every call.
 */
package com.android.studio.ml.npa.tools

import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.prompts.UriContentPrompt
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.Flow

/**
 * Tool for generating a project brief based on app description.
 */
class ProductDesignTool(
  override val name: String,
  override val description: String,
  private val agent: LlmAgent,
  private val model: Model,
  private val runConfig: RunConfig,
  private val generationConfig: GenerationConfig,
) : AgentTool<ProductDesignToolArgs> {
  /**
   * Each call returns a new anonymous handler that captures args; nothing runs until run is
   * invoked.
   */
  override fun createHandler(context: ToolContext, args: ProductDesignToolArgs): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(invocationContext: InvocationContext): Flow<Content> {
        // trimMargin removes everything up to and including each leading pipe, so this indentation
        // never reaches the model. Only the description is trimmed, not the feedback.
        var prompt =
          """
        |Generate a project brief for an Android app, see project description (and image attachments if available) below.
        |Focus only on the 'Features' and 'High-Level Tech Stack' sections.
        |Do not show 'project brief' in the generated content.
        |Focus on creating a minimum viable product (MVP).
        |
        |In the **Features** section:
        | - Only list 3 to 5 necessary features.
        |
        |In the **High-Level Technical Stack** section:
        | - Only list the absolutely necessary technologies (e.g., Kotlin, Jetpack Compose, core dependencies like Coroutines, key architectural components).
        | - Use **KSP (Kotlin Symbol Processing) over KAPT (Kotlin Annotation Processing Tool)** for code generation
        | - Exclude databases or persistence layers unless explicitly required by the project description.
        |
        |PROJECT DESCRIPTION:
        |${args.projectDescription.trim()}
        """
            .trimMargin()

        // Empty or whitespace-only feedback skips the extra section, so the base prompt is sent
        // alone.
        if (args.feedback.isNotBlank()) {
          prompt =
            """
           |$prompt
           |
           |Take user's feedback into consideration:
           |${args.feedback}
          """
              .trimMargin()
        }

        // The project is taken from the invocation context, not the tool context, and the image
        // URI list is passed as given.
        val userPrompt = UriContentPrompt().buildPromptWithUri(
          invocationContext.project,
          prompt,
          args.imageUriList
        )

        // The flow is returned without being collected here, so consuming the generated content is
        // left to the caller.
        return agent.run(invocationContext, model, userPrompt, runConfig, generationConfig)
      }
    }
  }
}
