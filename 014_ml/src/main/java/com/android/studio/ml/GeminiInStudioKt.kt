@file:JvmName("GeminiInStudioKt")

package com.android.studio.ml

import com.android.tools.idea.gemini.LlmPrompt
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project

fun LlmPrompt.toAiPluginPrompt(project: Project): Prompt {
  val builder = PromptBuilderImpl(project)
  // Messages keep their original order and role.
  this.messages.forEach { message ->
    when (message.role) {
      LlmPrompt.Role.SYSTEM -> { builder.systemMessage { text(message.text, message.filesUsed) } }
      LlmPrompt.Role.MODEL -> builder.modelMessage { text(message.text, message.filesUsed) }
      LlmPrompt.Role.USER -> builder.userMessage { text(message.text, message.filesUsed) }
    }
  }

  val prompt = builder.build()
  // The check runs on the built prompt, so it covers files attached to individual chunks and files
  // in context messages alike.
  if (
    prompt.messages.any { message: Prompt.Message ->
      message.chunks.any { chunk: Prompt.Chunk -> chunk.filesUsed.isNotEmpty() } ||
              (message is Prompt.ContextMessage && message.files.isNotEmpty())
    } && !StudioBot.getInstance().isContextAllowed(project)
  ) {
    // Fails the whole conversion instead of quietly dropping the files.
    error(
      "User has not enabled context sharing. " +
              "This setting must be checked before building a prompt that used any files as context."
    )
  }

  return prompt
}
