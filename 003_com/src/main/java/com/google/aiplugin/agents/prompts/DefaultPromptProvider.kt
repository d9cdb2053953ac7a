package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext

/** The built-in agent's system instructions; with [usePlanningMode], also how to keep a plan. */
open class DefaultPromptProvider(private val usePlanningMode: Boolean = false) : PromptProvider {
  override fun prompt(context: InvocationContext): Prompt =
    buildPrompt(context.project) {
      systemMessage {
        text(SystemPrompt.AGENT + (if (usePlanningMode) "\n\n" + SystemPrompt.PLANNING else "") +
               "\n\nThe project is at ${context.project.basePath}.", emptyList())
      }
    }
}
