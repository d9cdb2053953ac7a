/*
 * Builds the prompt for the new-project agent: a system message with the fixed prompt plus the
 * project path, and a user message with the app details. Before returning it, it refuses any
 * prompt that used files while context sharing is off.
 */
package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider

class NewProjectPromptProvider(private val appDetails: String) : PromptProvider {
  override fun prompt(context: InvocationContext): Prompt {
    val project = context.project
    // The prompt names the project's folder; it draws on no files.
    val systemPromptString = NEW_PROJECT_AGENT_SYSTEM_PROMPT + "\n\nThe project is at ${project.basePath}."

    val prompt =
      PromptBuilderImpl(project)
        .apply {
          systemMessage { text(systemPromptString, emptyList()) }
          userMessage { text(appDetails, emptyList()) }
        }
        .build()

    // A message counts as using files if any chunk lists files, or if it is a context message
    // holding a file the user did not attach.
    val usedAnyFiles =
      prompt.messages.any {
        it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { file -> !file.attachedByUser })
      }
    // error throws IllegalStateException, so a prompt is returned only when no files were used or
    // sharing is allowed.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      error(
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      )
    }

    return prompt
  }
}
