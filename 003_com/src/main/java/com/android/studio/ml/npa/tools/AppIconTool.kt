/*
 * Exposes an agent tool that has a language-model agent produce an adaptive launcher icon for an
 * app named and described in the tool arguments. The handler builds a fixed instruction text
 * around those two values and wraps it as one user message. It checks the context-sharing setting,
 * then hands the prompt to the stored agent and returns the agent's content flow.
 */
package com.android.studio.ml.npa.tools

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.Flow

/**
 * Agent, model and both configs are fixed per instance, so every handler this tool creates runs
 * with the same settings.
 */
class AppIconTool(
  override val name: String,
  override val description: String,
  private val agent: LlmAgent,
  private val model: Model,
  private val runConfig: RunConfig,
  private val generationConfig: GenerationConfig,
) : AgentTool<AppIconToolArgs> {
  /**
   * Nothing is built here: the handler only captures context and args, and each call to run
   * rebuilds the prompt.
   */
  override fun createHandler(context: ToolContext, args: AppIconToolArgs): AgentToolHandler {
    return object :AgentToolHandler {
      override suspend fun run(invocationContext: InvocationContext): Flow<Content> {
        // The text gives the model two paths: generate an image and rewire the launcher foreground
        // and background XML, or write a 108dp VectorDrawable kept inside the 66dp safe zone.
        // Interpolation happens before trimMargin, so a line of the name or description that
        // starts with optional whitespace and '|' loses that prefix too.
        val promptText =
          """
            |Generate an adaptive Android app icon for an app: ${args.appName}, here is the app's description ${args.appDescription}
            |
            |How to create the icon?
            | - Use generate_image tool if available, when using generate_image tool, you should:
            |    1. **Only** generate one foreground icon image related to the app's description.
            |    2. Do NOT use existing resource name ('ic_launcher_foreground') to generate new images.
            |    3. Do NOT use transparent background color to generate new images.
            |    4. After an image is created, update the ic_launcher_foreground.xml to use this generated PNG as a single layer inside <layer-list>, ensuring the content adheres to the Adaptive Icon 'safe zone' guidelines.
            |    5. Then update the ic_launcher_background.xml with a solid color matching the background color of the newly created icon image.
            |
            | - Otherwise, if generate_image is not available, you can write the complete XML contents for an Android VectorDrawable resource file that will serve as the Adaptive Icon Foreground or Background Layer. Follow guideline below:
            |    1. The file must use the root tag <vector> with dimensions 108dp×108dp and a corresponding viewport of 108×108.
            |    2. Use <path> elements with standard VectorDrawable path data (e.g., M, L, C, Z) for drawing, and ensure the entire logo fits perfectly within the inner 66×66 dp safe zone. Do not include any SVG tags."
            |    3. Use a modern, minimal Material Design aesthetic. The icon should look clean and flat. The foreground layer should be a single, centered element that clearly represents the app's function, and the background layer should be a gradient or solid, vibrant color that matches the app theme.
          """
            .trimMargin()
        val project = context.project
        val promptBuilder = PromptBuilderImpl(project)
        promptBuilder.userMessage { text(promptText, emptyList()) }
        val prompt = promptBuilder.build()

        // A prompt that uses files as context requires context sharing to be enabled.
        val usedFiles =
          prompt.messages.any {
            // A message counts as using files if any chunk lists files used, or if it is a context
            // message with a file the user did not attach.
            it.chunks.any { it.filesUsed.isNotEmpty() } ||
              (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser })
          }
        // Throws IllegalStateException only when some message reports files used while context
        // sharing is off; a prompt with no file use never reads the setting.
        check(!usedFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
          "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }
        // The agent's flow goes straight back to the caller, unchanged.
        return agent.run(invocationContext, model, prompt, runConfig, generationConfig)
        }
      }
    }
}
