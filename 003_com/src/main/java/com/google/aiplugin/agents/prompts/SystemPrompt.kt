package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.project.Project

/** The agent's system instructions for [project]: the shared texts, then what an agent adds. */
class SystemPrompt(private val project: Project?) {
  /** A prompt whose system message holds the default agent's instructions (with planning ones when [includePlanningMode]), then [builder]'s. */
  fun defaultAgent(includePlanningMode: Boolean = false, builder: PromptBuilder.MessageBuilder.() -> Unit = {}): Prompt =
    buildPrompt(project) {
      systemMessage {
        text(AGENT + (if (includePlanningMode) "\n\n" + PLANNING else ""), emptyList())
        builder()
      }
    }

  companion object {
    const val AGENT =
      "You are a coding agent working in the user's IDE project. Use the tools offered to read, search and change " +
        "the project's files, and answer the user's request when you are done. Refer to files by their absolute paths."

    const val PLANNING =
      "For a task of several steps, first write a plan with the plan tool, then mark each step complete as you finish it."
  }
}
