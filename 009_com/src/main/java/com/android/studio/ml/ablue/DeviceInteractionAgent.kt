package com.android.studio.ml.ablue

import com.android.studio.ml.device.AdbShellInputTool
import com.android.studio.ml.device.UiStateTool
import com.android.studio.ml.device.WaitTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.defaultRetryConfig
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/**
 * Drives one JourneyAction on the device, using only the UI state, wait and adb shell input tools.
 */
class DeviceInteractionAgent(val action: JourneyAction) :
  LlmAgent(
    promptProvider = DeviceInteractionAgentPromptProvider(),
    customTools =
      setOf(UiStateTool, WaitTool, AdbShellInputTool),
  ) {

  suspend fun run(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    // The prompt comes from the action, not the caller, and the caller's retry settings are always
    // replaced by defaultRetryConfig. Other RunConfig fields are kept by copy.
    return run(
      context,
      model,
      buildUserPrompt(context.project),
      runConfig.copy(retryConfig = defaultRetryConfig),
      generationConfig,
    )
  }

  private fun buildUserPrompt(project: Project): Prompt {
    val prompt =
      PromptBuilderImpl(project)
        .apply {
          userMessage {
            text("Here is the high level action you are tasked to perform: ${action.desc}", emptyList())
          }
        }
        .build()

    // A prompt that carries any file context may only be built when context sharing is allowed.
    val isPromptBuiltWithProjectFiles =
      prompt.messages.any {
        // A prompt counts as using project files if any chunk lists files, or if a context message
        // holds a file the user did not attach.
        it.chunks.any { it.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser })
      }

    if (
      isPromptBuiltWithProjectFiles &&
        !ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      // Throwing here keeps a prompt built with files from being returned when context sharing is
      // off.
      throw IllegalStateException(
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      )
    }

    return prompt
  }
}
