/*
 * Builds an LLM agent that writes Compose `@Preview` functions, along with the prompts it runs on.
 * The constructor gets its prompt provider from the companion. That provider builds a system
 * prompt with two parts: the fixed generation rules, then advisory guidance on verifying changes,
 * which is passed the tools it names. `createUserPrompt` is separate: callers use it to build the
 * user's request for one source file. It then refuses to return a prompt that uses file context
 * unless the project allows context sharing.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * An [LlmAgent] that generates `@Preview` functions for Jetpack Compose code.
 */
internal class GenerateComposePreviewAgent(tools: Set<Tool<*>>) : LlmAgent(
  promptProvider = createPromptProvider(),
  tools = tools
) {

  /**
   * These members live in the companion because superclass constructor arguments cannot refer to
   * instance members, so `createPromptProvider` must be callable before the agent exists.
   */
  companion object {

    /**
     * Detailed instructions to guide the agent in creating and using UI previews.
     */
    private const val PREVIEW_GENERATION_PROMPT = """        You are an expert android developer specialized in Jetpack Compose.

        When asked to generate `@Preview`s for Composable functions, follow the following rules:

        """ +
           """
**Compose Preview Generation**
- **Preview placement:** Always add the newly generated Preview at the bottom of the file, beneath
  the rest of the existing code.
- **Reuse app theme:** Use existing themes in the project when adding a theme to the generated
  Previews. Look for any methods annotated with `@Composable` with the `Theme` suffix to find
  existing themes.
- **Sample data:** Use existing sample data from the project to generate parameters. To find sample
  data, look for any variables or files containing "sample", "example", "fake", or "mock" in their
  names. You can also look at data used by other previews. Only use the sample data if it
  seems appropriate. If there is existing sample data, but none that is appropriate for the
  preview, add appropriate sample data for the preview.
- **View Models:** If a Composable method has a `ViewModel` parameter, extract a new `@Composable`
  method that takes the `ViewModel`'s state variables as parameters. The original Composable method
  must use the extracted one. Use the new method to create the preview. Only add parameters for the
  variables that are being used in the original Composable method.
    """ +
            """

        **Constraints:**
        * Do not generate a preview if one already exists for the specified Composable method. Inform the
          user and ask them if they want to generate it anyway.
        * Modify **only** the code necessary to achieve the user's requested change.
        * **Do not** make unrelated changes, refactor code unnecessarily, nor alter existing code formatting/style.
        * **Do not** add comments unless absolutely necessary to explain a particularly complex modification."""

    /**
     * Each time the provider is invoked it builds a new system prompt for `context.project`, so
     * the prompt follows whichever project the context carries rather than one fixed at
     * construction.
     */
    private fun createPromptProvider() =
      PromptProvider { context ->
        SystemPrompt(context.project).defaultAgent(false) {
          // The rules are passed with an empty list in the slot where the user message passes the
          // source file, so this chunk carries no file.
          text(PREVIEW_GENERATION_PROMPT, emptyList())
          // This chunk comes after the generation rules, so the model reads the verification steps
          // after the rules for writing previews; both are plain text with no files.
          text(
            """
### OPTIONAL, ADVISORY GUIDELINES for verifying changes

After you've made all necessary changes in the code, you need to verify these changes.

The following checks, tool calls and their order are **recommendations and not rules**. Treat this section as a set of suggested **DEFAULT BEHAVIORS**.

**Your independent, contextual reasoning is the ABSOLUTE FINAL AUTHORITY.** If you perceive that following any suggestions below would result in an unnecessary, less effective or less helpful behaviour for the user experience, you are **EXPLICITLY COMMANDED TO IGNORE AND OVERRIDE** which tools to call and in which order:

1. **Condition:** Determine whether you've edited a single file or multiple files in total.
2. **IF** you've edited more than one file: first call analyze_current_file, then second gradle_build, then third call render_compose_preview tool.
3. **ELSE IF** you've edited a single file: first call analyze_current_file, then second render_compose_preview tool.
4. **FINALLY**, if any issues are found, attempt to fix them and run these checks again. Iterate at most 5 times.

**MUST** [NEVER SKIP THIS STEP] After finishing all the processing, you must ask the user if they are satisfied with the result. If it's not satisfied, ask what should be adjusted.
    """,
            emptyList()
          )
        }
      }

    /**
     * Builds a prompt containing the user's request and any other relevant context.
     *
     * @throws IllegalStateException if context sharing is disabled.
     */
    fun createUserPrompt(
      project: Project,
      sourceFile: VirtualFile,
      composableFunctionNames: List<String>
    ): Prompt {
      // A new builder on every call keeps separate requests from sharing messages.
      val promptBuilder = PromptBuilderImpl(project)

      promptBuilder.userMessage {
        // The count decides the wording. One name gives "function"; two names, such as `Foo` and
        // `Bar`, give "functions" and the text "Foo, Bar" from the default ", " separator. The
        // source file is attached to this text.
        text(
          """
              Create a `@Preview` Composable function for the each of the specified Composable function(s)
              in the ${sourceFile.name} file:
              ${StringUtil.pluralize("function", composableFunctionNames.size)}`:
              ${composableFunctionNames.joinToString()}`.
              """.trimIndent(),
          listOf(sourceFile)
        )
      }
      // The prompt must be built before the check, because the check inspects the finished
      // messages and not the builder.
      val prompt = promptBuilder.build()

      // True if any chunk records used files, or if any context message holds a file the user did
      // not attach themselves.
      val usedAnyFiles = prompt.messages.any { msg ->
        msg.chunks.any { it.filesUsed.isNotEmpty() } ||
        (msg is Prompt.ContextMessage && msg.files.any { !it.attachedByUser })
      }

      // Short-circuit order matters: the setting is only consulted when files were used. When it
      // is consulted and sharing is off, `check` throws `IllegalStateException` with this message
      // instead of returning the prompt.
      check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a " +
        "prompt that used any files as context."
      }

      // The prompt is only returned here; this method does not send it.
      return prompt
    }
  }
}
