/*
 * Builds the prompts for an agent that turns a UI screenshot into Jetpack Compose code. The
 * companion object holds fixed instruction text. It assembles a system prompt provider that is
 * handed to the LlmAgent superclass when the agent is constructed. It also offers
 * createUserPrompt, which callers use separately to pack the screenshot, one of two placement
 * strategies and the optional source file into a user prompt. After building that user prompt,
 * createUserPrompt checks the project's context sharing setting and throws instead of returning a
 * prompt that uses files without permission.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * An LLM agent that generates Jetpack Compose code from a screenshot.
 *
 * This agent is a specialized version of the [LlmAgent] that uses a specific system prompt to
 * guide the generation of Jetpack Compose UI code based on a visual screenshot.
 *
 * @param tools A set of [Tool]s that the agent can use during its execution.
 * @param usePlanningMode Whether to include planning mode instructions in the system prompt.
 */
class ScreenshotToCodeAgent(
  tools: Set<Tool<*>>,
  usePlanningMode: Boolean = false,
) :
  LlmAgent(
    defaultPlanningMode = usePlanningMode,
    promptProvider = createPromptProvider(usePlanningMode),
    tools = tools
  ) {

  /**
   * These members live in the companion because createPromptProvider is called in the superclass
   * constructor arguments, before any instance exists, so it can only reach static-like members.
   */
  companion object {
    /**
     * Shared base rules, placed in the system prompt as the second chunk. trimIndent drops the
     * blank first and last lines and strips the common leading indentation, so the bullets reach
     * the model flush left.
     */
    private val SCREENSHOT_TO_CODE_PROMPT_BASE =
      """
        - If you are provided with a screenshot of a UI, your task is to generate the Jetpack Compose code that implements it.
        - The generated code should be a single Composable function that is self-contained.
        - The generated code should be well-formatted and easy to read.
        - Pay attention to details like colors, fonts, spacing, and alignment.
        - Use Material Design components when appropriate.
        - Always include a preview for the generated Composable.
        - Do not add any comments to the generated code.
        - Add all necessary imports for the generated code.

        ### Code Generation Strategy
        - **Prioritize Reuse**: Before writing new code, analyze the project to find existing `@Composable` functions that can be reused to implement parts of the UI in the screenshot. You MUST prioritize reuse over generating new code from scratch.
        """
        .trimIndent()

    /**
     * Chosen by createUserPrompt only when a source file is given. Every `[SOURCE_FILE]` marker,
     * three in all, is replaced with the file's name; for a file named Home.kt each becomes
     * `Home.kt` inside the backticks.
     */
    private val STRATEGY_WITH_FILE =
      """
        - **Placement Decision**: The user invoked this action from `[SOURCE_FILE]`. This file is your primary context. You must decide where to place the new code.
        - **Modify Existing File**: If the new UI component is small and logically belongs within `[SOURCE_FILE]`, add the generated Composable function to that file.
        - **Create New File**: If the new UI component is complex, self-contained, or does not fit the purpose of `[SOURCE_FILE]`, create a new, appropriately named Kotlin file for it. Place it in a package that makes sense within the project structure.
        """
        .trimIndent()

    /**
     * Used when no source file is given, so it has no placeholder and is added unchanged; it only
     * offers creating a new file.
     */
    private val STRATEGY_NO_FILE =
      """
        - **Placement Decision**: You must decide where to place the new code.
        - **Create New File**: Create a new, appropriately named Kotlin file for the generated UI component. Place it in a package that makes sense within the project structure.
        """
        .trimIndent()

    /**
     * The flag is captured by the anonymous provider and fixed for the agent's lifetime. The same
     * flag also goes to the superclass as defaultPlanningMode, so both settings always agree.
     */
    private fun createPromptProvider(includePlanningPrompt: Boolean): PromptProvider =
      object : PromptProvider {
        // Rebuilds the system prompt on every call; the only input read from the context is its
        // project.
        override fun prompt(context: InvocationContext): Prompt {
          // The four text chunks are appended in this order: persona, base rules, scope and code
          // rules, then verification advice. Each passes an empty file list, so none of them names
          // files.
          return SystemPrompt(context.project).defaultAgent(includePlanningMode = includePlanningPrompt) {
            // The raw string opens with two line breaks. trimIndent removes only the first blank
            // line, so this chunk still starts with an empty line before the persona heading.
            text(
              """

              Persona

              You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.
              """.trimIndent(),
              emptyList()
            )
            // Reuses the shared constant so the base rules stay in one place.
            text(
              SCREENSHOT_TO_CODE_PROMPT_BASE, emptyList())
            // Sets the main constraints: keep changes contained, give new callbacks default values
            // instead of editing callers, and follow the listed layout, theming, resource and
            // preview rules. Whitespace-only lines inside the string do not change the indentation
            // that trimIndent removes.
            text(
              """

              Follow following Prime Directive Guidelines:

              ### Your Prime Directive: Minimize Scope

              This is your most important guiding principle, overriding all other software engineering
              best practices.

              Your goal is **UI Prototyping, NOT full feature implementation.**
              You must make the **absolute minimum number of surgical changes** required to fulfill the user's visual request.

              This means your primary objective is to **AVOID PROPAGATING CHANGES** across files or up the call stack.
              If you can use a default value or a hardcoded placeholder to prevent a change from spreading to another file, you **MUST** do so.

              **Think "containment," not "connection."** You are creating a quick visual mock, not
              wiring up a production feature. The user will handle the full implementation later.

              Scope functionality changes, but never scope UI changes, UI should be consistent across app after your modifications.

              ---

              ### Overarching Principles (Non-Negotiable)
              - **Source of Truth:** The screenshot is the single source of truth for the visual design.
              - **No Assumptions:** Do not add any functionality or UI that is not explicitly requested.
              - **No Code Comments:** Do not include comments in the final output, except for // TODO: for ambiguities.
              - **No Hardcoded Preview Data:** Separate all preview/fake data from production composables.
              - **Compose API Guidelines:** Adhere to all Jetpack Compose API guidelines.

              ### Smart Signature Modification

              **Rule 1: New callbacks MUST Have a Default Value.** For example: `onLikeClicked: () -> Unit = {}`
              **Rule 2: DO NOT Modify Callers to pass new callbacks.** Let the caller use the default. This is a direct consequence of the Prime Directive.

              ---
              ### Code Generation Rules

              DO NOT STOP until all steps are complete.

              **Code Structure & Quality**
              - **Modularity:** Decompose UI into small, reusable composable functions.
              - **Readability:** Use named arguments for composables and modifiers (e.g., `padding = 16.dp`).
              - **Reusability:** Apply outer spacing at the calling composable level, not within reusable components.
              - **Modifier usage:** You must add a modifier parameter with a default argument (e.g., modifier: Modifier = Modifier) for every composable you create, as the first optional parameter in its function declaration.

              **Layout & Sizing**
              - **Sizing:** Use explicit `.dp` for fixed dimensions; `weight` or `fill` for fluid components.
              - **Modifier Order:** Apply modifiers logically (e.g., `padding` before `clickable`).
              - **Spacing:** Use `Spacer` for fixed gaps; `Arrangement.spacedBy()` for consistent spacing in lists. Use standard increments (4, 8, 16 dp) unless specified.
              - **Adaptive Layouts:** Use calculateWindowSizeClass for responsiveness. Avoid BoxWithConstraints.

              **Styling & Theming**
              - **Colors:** Prioritize `MaterialTheme` colors. Use literal hex values only if not available in the theme.
              - **Elevation:** Use `Surface` or Material components for elevation, not direct `.elevation()`.

              **Generating Resources**
              - **Icons:** When you need an Icon, follow this order strictly:
                  1. Use the closest existing Icon available in the project.
                  2. If no suitable existing Icon is found, try to generate the same or a similar one as a vector drawable in XML.
                  3. If you cannot generate it with high fidelity, use `Box(modifier = modifier.size(24.dp).background(color = Color.Gray))` as a placeholder.
                  4. You must **NEVER** use Icons from `androidx.compose.material.icons` libraries, like `Icons.Default.` or `Icons.Filled.`
              - **Images:** Use a placeholder (e.g., `Image(painter = ColorPainter(Color.Gray), ...)`) if a specific image is unavailable.
              - **Strings:** Generate strings in the most appropriate file in the project, like values/strings.xml or similar. Do not hard code strings in the composable code.
              - **Accessibility:** Provide `contentDescription` for all icons and images. Ensure touch targets are at least 48x48dp.

              **Typography**
              - **Font Properties:** Specify `fontWeight`, `fontSize` (in sp), and `color`.
              - **Font Family:** Defer to the application's theme. Do not hardcode.
              - **Text Details:** Accurately replicate `textAlign`, `lineHeight`, `maxLines`, and `overflow`.

              **Compose Previews for new composable functions**
              - **Always add Previews:** For any new composable function you generate, you must also create a Preview for it.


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
                  
              ---
              ### Constraints

              - **FOCUS:** Do not refactor unrelated code.
              - **PRESERVE COMMENTS:** Do not make any changes to existing code comments
                or text comments in any file.
              - Before using any Android resource in code make sure it exists

              """.trimIndent(),
              emptyList()
            )
            // Names the tools analyze_current_file, gradle_build and render_compose_preview only
            // as plain text. Nothing in this file checks that the tools set given to the
            // constructor contains tools with these names.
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
                  
              """.trimIndent(),
              emptyList()
            )
          }
        }
      }

    /**
     * Builds the user-side prompt, which is separate from the agent's system prompt. A null
     * sourceFile selects STRATEGY_NO_FILE and skips the context block. An IllegalStateException is
     * thrown when the finished prompt uses files while context sharing is disabled for the
     * project.
     */
    fun createUserPrompt(project: Project, image: Blob, sourceFile: VirtualFile?): Prompt {
      // The message and optional context are configured inside apply on one builder, and build()
      // is called only after both are added, so the check below sees the complete prompt.
      val prompt =
        PromptBuilderImpl(project).apply {
          // One user message holds the request text, the image and the placement strategy, in that
          // order, so the strategy follows the screenshot it refers to.
          userMessage {
            // Passes an empty file list, so this chunk adds nothing to the files counted by the
            // context sharing check.
            text("I want you to generate a Jetpack Compose code that implements the UI in this screenshot: ", emptyList())
            // Sends the blob's raw data with its own MIME type; the empty list and empty map mean
            // this chunk names no files either.
            blob(image.data, image.mimeType, emptyList(), emptyMap())
            // The same null test is repeated for the context block below, so the strategy text and
            // the file context always appear or are left out together.
            if (sourceFile != null) {
              // Only the file's name is inserted, not its path, so two files with the same name in
              // different folders produce identical text.
              text(STRATEGY_WITH_FILE.replace("[SOURCE_FILE]", sourceFile.name), emptyList())
            } else {
              // Without a file the prompt gives no primary context, and the strategy text only
              // lets the model create a new file.
              text(STRATEGY_NO_FILE, emptyList())
            }
          }
          // When sourceFile is null, no context block is added, so the prompt carries no file from
          // this method.
          if (sourceFile != null) {
            // This block is the file-bearing part that the sharing check inspects.
            context {
              // Attaches the file together with a fixed description that tells the model this is
              // where the user started the agent.
              virtualFile(sourceFile, "The user invoked the agent from this file.", true, null, false)
            }
          }
        }
          .build()
      // This runs on the built prompt, so it sees every message, including any the builder adds
      // itself. It throws if any chunk names files or any context message carries a file the
      // user did not attach while context sharing is off. The text and blob chunks added here all
      // pass an empty file list, so the context block for a non-null sourceFile is the only
      // file-bearing part this method adds.
      if (prompt.messages.any { msg -> msg.chunks.any { it.filesUsed.isNotEmpty() } || msg is Prompt.ContextMessage && msg.files.any { !it.attachedByUser } }
        && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        // Because the throw happens after build() but before return, the caller receives this
        // exception instead of a prompt.
        throw IllegalStateException("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
      }
      // Returned only if no files are used, or if context sharing is allowed for the project.
      return prompt
    }
  }
}
