/*
 * Builds the manager agent's prompt. The system message holds the manager instructions expanded
 * with project context, and the user message holds the app details. A prompt is never returned
 * when it drew on files and the project has context sharing turned off.
 */
package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt

class NewProjectPromptProvider(private val appDetails: String): PromptProvider {
  override fun prompt(context: InvocationContext): Prompt {
    val systemPrompt = SystemPrompt(context.project)

    // Returns the expanded text and the files it drew on, and those files are attached to the
    // system message text.
    val (systemPromptString, files)  = systemPrompt.buildPromptWithContext(PromptConstants.MANAGER_AGENT_SYSTEM_INSTRUCTIONS)

    val promptBuilder = PromptBuilderImpl(context.project).apply {
      systemMessage {
        text(systemPromptString, files)
      }
    }

    promptBuilder.apply {
      userMessage {
        text(appDetails, emptyList())
      }
    }

    val prompt = promptBuilder.build()

    // Files in chunks always count, while files in context messages count only when they were not
    // attached by the user.
    val usedAnyFiles =
      prompt.messages
        .any { message ->
          message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
        }
    // The check runs after the build, so the caller gets an exception instead of a prompt that
    // used files.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
      throw IllegalStateException("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }
    return prompt
  }
}
