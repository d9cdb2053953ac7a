/*
 * Drives a single journey action on an Android device through an LLM agent that is given a fixed
 * set of three device tools: UI state capture, waiting, and adb shell input. `run` builds a user
 * prompt from the action's description and hands it to the inherited agent run, with the retry
 * settings overridden. Prompt building refuses to return a prompt that used project files unless
 * context sharing is enabled for the project. The top-level strings are joined into
 * `EXECUTE_ACTION_PROMPT`.
 */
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
 * Each instance handles exactly one `JourneyAction`, whose `desc` becomes the whole user message.
 */
class DeviceInteractionAgent(val action: JourneyAction) :
  LlmAgent(
    promptProvider = DeviceInteractionAgentPromptProvider(),
    customTools =
      setOf(UiStateTool, WaitTool, AdbShellInputTool),
  ) {

  /**
   * Callers pass no prompt. `runConfig` keeps its other fields through `copy`, but its retry
   * config is always replaced by `defaultRetryConfig`.
   */
  suspend fun run(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    return run(
      context,
      model,
      buildUserPrompt(context.project),
      runConfig.copy(retryConfig = defaultRetryConfig),
      generationConfig,
    )
  }

  /**
   * Builds one user message from `action.desc` with an empty file list, then validates it before
   * returning. An exception thrown here comes out of `run` before any content flows.
   */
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
        // A message counts as using files if any chunk reports files used, or if it is a context
        // message holding a file the user did not attach. Files attached only by the user do not
        // trigger the check.
        it.chunks.any { it.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser })
      }

    // Because `&&` short-circuits, the settings lookup only happens when file usage was detected.
    if (
      isPromptBuiltWithProjectFiles &&
        !ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      throw IllegalStateException(
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      )
    }

    return prompt
  }
}

private val ROLE: String =
  """You are a savvy Android developer who is highly experienced in Android application development, QA
and automation of Android testing."""

/**
 * The tool names are interpolated, so the text always matches each tool's `name` property.
 */
private val INSTRUCTIONS: String =
  """
You are asked perform a single high level action on the running application on the Android Device.

First, use the ${UiStateTool.name} to capture the current state of the application and understand
what the application is like.
     
Next think step-by-step on how you would perform this task by interacting with the device.

In each interaction step, formulate what you'd like to accomplish. Then perform the action by using
the ${AdbShellInputTool.name} to interact with the device. After the interaction use
${UiStateTool.name} to observe the result of the change in the application.
"""
    .trimIndent()

/**
 * `trimIndent` drops the blank first and last lines and the common indentation.
 */
private val INPUT_TEXT: String =
  """
Remember, when inputting text to a text box. Click on the textbox first and verify you are in text
input mode. Verify the textbox's prefilled text and delete the prefilled text first if necessary.
Use the ${AdbShellInputTool.name} with text as command. Send an "enter" event after you are done.
When deleting existing text, delete character one by one. Do verify that the text box is exactly
what you expected before continuing.
"""
    .trimIndent()

/**
 * The three strings are concatenated in the order role, instructions, text-input guidance.
 */
internal val EXECUTE_ACTION_PROMPT: String = "$ROLE$INSTRUCTIONS$INPUT_TEXT"
