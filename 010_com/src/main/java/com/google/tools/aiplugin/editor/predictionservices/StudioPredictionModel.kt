/*
 * Turns a plain text prompt into model output for the prediction feature by wrapping the text as
 * one user message, checking the project's context sharing setting, sending the prompt to the held
 * model and joining the returned flow of content into one string. The class keeps the project and
 * model it was given, and generate is its only method.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.tools.aiplugin.editor.prediction.PredictionModel
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.fold

class StudioPredictionModel(
  val project: Project,
  val model: Model,
) : PredictionModel {
  /**
   * Suspends until the whole flow is collected, so the caller gets the text only after the model
   * finishes.
   */
  override suspend fun generate(prompt: String): String {
    val builtPrompt =
      PromptBuilderImpl(project).apply { userMessage { text(prompt, emptyList()) } }.build()

    // A prompt uses files if any chunk lists used files, or a context message carries files
    // that were not attached by the user.
    val usedAnyFiles =
      builtPrompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
    // The check runs after the prompt is built and before any model call, so a prompt that shares
    // files without permission never reaches the model.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      throw IllegalStateException(
        "User has not enabled context sharing. " +
          "This setting must be checked before building a prompt that used any files as context."
      )
    }

    // A low temperature and a zero thinking budget with thoughts excluded ask for steady output
    // with no reasoning text mixed in.
    val result =
      model.generateContent(
        builtPrompt,
        config =
          GenerationConfig(
            temperature = 0.1f,
            thinkingConfig = ThinkingConfig(includeThoughts = false, thinkingBudget = 0),
          ),
      )

    // create response string
    return result.fold(StringBuilder()) { acc, content -> acc.append(content.text) }.toString()
  }
}
