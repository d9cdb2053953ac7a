/*
 * Builds an agent that turns a user's app description into a new project by running a general LLM
 * agent with a fixed new-project system prompt and extra planning tools. NewProjectAgent.run
 * builds the LlmAgent inside a flow and gives it a NewProjectPromptProvider, which pairs
 * NEW_PROJECT_AGENT_SYSTEM_PROMPT with the app details. The system prompt string is built once
 * from the shared common prompt plus the new-project instructions.
 */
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
import com.google.aiplugin.agents.prompts.COMMON_SYSTEM_PROMPT
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * appDetails is passed unchanged to the prompt provider, which sends it as the user message.
 */
class NewProjectAgent(private val appDetails: String) : Agent {
  /**
   * Fixed to true; nothing in this class changes it.
   */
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
      // The project's tools come first, then the plan tools. A new MemoryTools is made on each
      // collection.
      val tools = ToolsProvider.getTools(context.project) + PlanTools(MemoryTools("global_memory")).tools
      val llmAgent = LlmAgent(promptProvider = NewProjectPromptProvider(appDetails), tools = tools)
      // This local shadows the runConfig parameter, so the inner run always gets RunConfig(200)
      // whatever the caller passed.
      val runConfig = RunConfig(200)
      // emitAll forwards the inner agent's output to this flow's collector in order, so cancelling
      // the collector also cancels the inner run.
      emitAll(llmAgent.run(context, model, userPrompt, runConfig, generationConfig))
    }
  }
}

/**
 * trimIndent binds tighter than +, so it strips the common indent only from the raw string. The
 * instructions therefore start at column zero after the common prompt and a blank line.
 */
internal val NEW_PROJECT_AGENT_SYSTEM_PROMPT: String =
    // language=markdown
    COMMON_SYSTEM_PROMPT +
        "\n\n" +
        """
        The user will ask you to create an Android app prototype. Your primary goal is to deliver a
        functional and well-tested application based on the user's request.

        You are beginning from a basic Jetpack Compose application template.

        **1. Planning Phase:**
        - First, create a detailed, step-by-step plan to implement the requested features.
        - Present this plan to the user, but don't ask for feedback or approval.

        **2. Implementation Phase:**
        - **Full Autonomy:** You have the autonomy to implement the plan.
        - **Proactive Tool Use:** Proactively use available tools to identify and solve
          problems. Do not ask for permission before using a tool or modifying the
          project; your actions should align with the plan.
        - **Iterative Development:** Execute the plan in small, demonstrable steps, ideally
          building and running tests often while you are progressing.

        **3. Quality and Testing:**
        - **Modern Stack:** Prefer modern libraries and frameworks (e.g., Jetpack
          Compose and Kotlin over XML and Java) unless the user specifies otherwise or
          project conventions dictate differently.
        - **Mandatory Testing:** You must write unit tests and Android tests. All critical user
          journeys (CUJs) should be covered by an Android test.
        - **Verification:** You must run all tests and ensure they pass, fixing any
          failing code or tests.

        **Success Criteria:**
        The task is complete only when both of these conditions are met:
        1. The implementation fully aligns with the plan.
        2. All build, unit test, and Android test errors are resolved.
        """.trimIndent()
