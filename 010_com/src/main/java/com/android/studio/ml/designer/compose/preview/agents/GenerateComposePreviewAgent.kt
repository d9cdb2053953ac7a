/*
 * Builds a language-model prompt asking for a `@Preview` Composable for each listed Composable
 * function in one source file, then hands it to an LlmAgent that runs with the supplied tools. The
 * run path fetches the functions, reads their names under a read action, and writes one user
 * message that attaches the source file. It then builds the prompt, checks that context sharing is
 * allowed, and starts the agent with a 40-iteration cap.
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
 * composableFunctions is a suspending supplier invoked once per run, so the names reflect the code
 * at run time rather than at construction; tools is passed on unchanged to the LlmAgent.
 */
class GenerateComposePreviewAgent(
  val sourceFile: VirtualFile,
  private val composableFunctions: suspend () -> List<KtNamedFunction>,
  private val tools: Set<Tool<*>>,
) : Agent {
  /**
   * The agent reports itself enabled without condition; the context-sharing requirement is
   * enforced inside run instead.
   */
  override val isEnabled: Boolean = true

  /**
   * The prompt sent to the model is built here rather than taken from the prompt argument, and
   * runConfig is replaced by one with a 40-iteration cap; the result is whatever the LlmAgent
   * returns, possibly null.
   */
  override suspend fun run(context: InvocationContext,
                           model: Model,
                           prompt: Prompt,
                           runConfig: RunConfig): Flow<Content>? {
    val composeFunctions = composableFunctions()
    // PSI names must be read under a read action; mapping inside it yields plain strings that the
    // prompt text can use after the lock is released.
    val composableFunctionNames = readAction { composeFunctions.map { it.name } }
    val project = context.project
    val builder = PromptBuilderImpl(project)
    builder.userMessage {
      // The label follows the name count, so one name gives "function" and two give "functions",
      // joined as "Foo, Bar"; passing sourceFile as a file makes the prompt carry file context.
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
        """.trimIndent(),
        listOf(sourceFile)
      )
    }
    val builtPrompt = builder.build()
    // A prompt that carries file context may only be used when the user allows context sharing
    val usedAnyFiles = builtPrompt.messages.any { message ->
      message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
      (message is Prompt.ContextMessage && message.files.any { file -> !file.attachedByUser })
    }
    // When the attached sourceFile is recorded as a used file, this throws IllegalStateException
    // unless context sharing is allowed for the project.
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
    // The caller's context and model are forwarded; the 40-iteration cap bounds the agent's own
    // run, separately from the prompt's request for at most 5 fix attempts.
    return LlmAgent(tools = tools)
      .run(
        context,
        model,
        builtPrompt,
        runConfig = RunConfig(maxIterations = 40)
      )
  }
}
