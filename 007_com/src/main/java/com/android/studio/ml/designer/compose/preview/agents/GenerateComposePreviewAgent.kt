/*
 * Builds a Compose preview generation prompt for chosen composable functions in one source file
 * and runs it through an LlmAgent. Each run first asks the supplied lambda for the functions and
 * reads their names under a read action. It then embeds those names and the file name in fixed
 * instructions that also name the gradle_build and render_compose_preview tools. The built prompt
 * is checked against the project's context-sharing setting before any model call, and the agent's
 * content flow is returned to the caller.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * The function supplier is a suspend lambda invoked anew on every run, so the list reflects the
 * functions at that moment rather than at construction.
 */
class GenerateComposePreviewAgent(
  val sourceFile: VirtualFile,
  private val composableFunctions: suspend () -> List<KtNamedFunction>,
) : Agent {
  /**
   * A constant, so this agent reports itself enabled regardless of project or settings.
   */
  override val isEnabled: Boolean = true

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    tools: Set<Tool<*>>,
    runConfig: RunConfig,
  ): Flow<Content> {
    val composeFunctions = composableFunctions()
    // Reading PSI names requires read access, which readAction acquires from this coroutine.
    val composableFunctionNames = readAction { composeFunctions.map { it.name } }
    val project = context.project
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage {
      // Example: functions Card and Row yield "functions" and "Card, Row", a single function
      // yields "function", and an empty list leaves the name list blank. The sourceFile passed
      // alongside the text ties that file to this message.
      text(
        """
            You are an expert android developer specialized in Jetpack Compose.

            Create a `@Preview` Composable function for the each of the specified Composable function(s) in the
            ${sourceFile.name} file:
            `${StringUtil.pluralize("function", composableFunctionNames.size)}`:
            `${composableFunctionNames.joinToString()}`.

            Do not generate a preview if one already exists for the specified Composable method.
            Inform the user and ask them if they want to generate it anyway.

            Use existing sample data from the project to generate parameters. To find sample data,
            look for any variables or files containing "sample", "example", "fake", or "mock" in their
            names. You can also look at data used by other previews. Only use the sample data if it
            seems appropriate. If there is existing sample data, but none that is appropriate for the
            preview, add appropriate sample data for the preview.

            Use existing themes in the project when adding a theme to the preview. Look for any
            methods annotated with `@Composable` with the `Theme` suffix to find existing themes.

            If a specified Composable method has a `ViewModel` parameter, extract a new `@Composable`
            method that takes the `ViewModel`'s state variables as parameters. The original Composable
            method must use the extracted one. Use the new method to create the preview. Only add
            parameters for the variables that are being used in the original Composable method.

            Use the gradle_build tool to check that the code compiles.

            Once the code compiles, use the render_compose_preview tool to check that the preview
            renders.

            Attempt to fix any issues until the code compiles and the preview renders. Iterate at most
            5 times.

            **Constraints:**
              * Modify **only** the code necessary to achieve the user's requested change.
              * **Do not** make unrelated changes, refactor code unnecessarily, nor alter existing code formatting/style.
              * **Do not** add comments unless absolutely necessary to explain a particularly complex modification.
            """
          .trimIndent(),
        listOf(sourceFile),
      )
    }
    val builtPrompt = promptBuilder.build()

    // A prompt that carries file content may only be sent when context sharing is allowed.
    val usedAnyFiles =
      builtPrompt.messages.any { message ->
        message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage &&
            message.files.any { file -> !file.attachedByUser })
      }

    // check throws IllegalStateException with this message when files are used but sharing is off,
    // so the model is never called in that case.
    check(
      !usedAnyFiles ||
        ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    // The returned Flow comes straight from LlmAgent, run with the built prompt and the caller's
    // tools under RunConfig(40).
    return LlmAgent()
      .run(
        context,
        model,
        builtPrompt,
        tools,
        RunConfig(40),
      )
  }
}
