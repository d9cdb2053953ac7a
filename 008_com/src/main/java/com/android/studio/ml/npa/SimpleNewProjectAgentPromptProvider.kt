/*
 * Builds the prompt for the new-project coder agent. It starts with a default system section
 * holding the fixed agent prompt, the visual requirements and, when available, the project's
 * skills text, and then adds the app details as a user message. Before returning, it fails if any
 * message uses files as context while context sharing is off, and it corrects the token estimate
 * from the default section.
 */
package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.adjustTokenEstimate
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.google.studiobot.agentsdk.skills.SkillsPrompt
import kotlinx.coroutines.runBlocking

class SimpleNewProjectAgentPromptProvider(private val appDetails: String) : PromptProvider {
  override fun prompt(context: InvocationContext): Prompt {
    val systemPrompt = SystemPrompt(context.project)
    // Blocks the calling thread until the skills text is fetched; a null result just leaves that
    // text out of the system section.
    val skillsPrompt = runBlocking { SkillsPrompt.getSystemMessagePrompt(context.project) }
    val defultPrompt: Prompt? = systemPrompt.defaultAgent {
      this.text(SIMPLE_NEW_PROJECT_AGENT_PROMPT, emptyList())
      this.text(PromptConstants.ANDROID_AGENT_VISUAL_REQUIREMENTS, emptyList())
      skillsPrompt?.let {
        this.text(it, emptyList())
      }
    }

    val promptBuilder = PromptBuilderImpl(context.project).apply {
      // When defaultAgent yields null, the built prompt holds only the user message and no
      // functions.
      if (defultPrompt != null) {
        addAll(defultPrompt)
        addAllFunctions(defultPrompt.functions)
      }
      (this as PromptBuilder).userMessage {
        text(appDetails, emptyList())
      }
    }.build()

    // check throws IllegalStateException when sharing is off, so any chunk citing files, or any
    // context file not attached by the user, makes this method throw instead of returning.
    if (promptBuilder.messages.any {
        it.chunks.any { chunk ->
          chunk.filesUsed.isNotEmpty()
        } || (it is Prompt.ContextMessage && it.files.any { file -> !file.attachedByUser })
      }) { // Check if this prompt contains anything other than files explicitly attached by the user.
      check(ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
    }

    if (defultPrompt != null) {
      adjustTokenEstimate(promptBuilder, defultPrompt)
    }
    return promptBuilder
  }
}
