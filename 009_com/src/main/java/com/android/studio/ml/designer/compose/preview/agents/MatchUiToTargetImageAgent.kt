/*
 * Defines an LLM agent that edits Compose source so a rendered UI matches a target image. The
 * constructor hands LlmAgent a prompt provider from createPromptProvider, which builds the system
 * prompt from fixed instruction texts each time it is asked. createUserPrompt builds the matching
 * user turn: the current image, then the target image, then the source file as context. That order
 * has to stay in step with the numbered input list in MATCH_UI_TO_TARGET_IMAGE_PROMPT_HEADER,
 * because the model is told to read its inputs in that sequence.
 */
package com.android.studio.ml.designer.compose.preview.agents

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The single usePlanningMode flag goes both to LlmAgent and to createPromptProvider, so the
 * agent's planning behaviour and the planning part of the system prompt are switched on or off
 * together. The tools set is passed on unchanged, and it is what the model can actually call.
 */
@StabilityInferred(parameters = 0)
class MatchUiToTargetImageAgent(
    tools: Set<Tool<*>>,
    usePlanningMode: Boolean = false
) : LlmAgent(usePlanningMode, createPromptProvider(usePlanningMode), tools) {
    /**
     * createPromptProvider has to live here rather than on the instance because it is called
     * inside the superclass constructor's arguments, where no instance members can be used yet.
     */
    companion object {

        /**
         * Being internal, this header can be read by other code in the same module, not just by
         * the prompt provider below. It numbers the inputs as current image, target image and
         * source code. If createUserPrompt ever changes the order of its parts, this list must
         * change with it, or the model will confuse the two images.
         */
        internal const val MATCH_UI_TO_TARGET_IMAGE_PROMPT_HEADER =
            """Objective
Identify all visual discrepancies between a target UI design and an existing implementation, then rewrite the provided source code to perfectly replicate the target design.

**Context:**
You are provided in order with:
1. current image(based on the code)
2. target image
3. source code

Workflow - EXECUTE THESE STEPS SEQUENTIALLY.

Phase 0:
Describe both images

Phase 1: Analysis & Planning (NO CODE GENERATION)

Goal: Create a detailed plan for code modification.

1. Visual Decomposition
Break down the Target Image into its constituent UI elements and their properties:

High-Level Blocks: Identify major UI sections (e.g., TopAppBar, MainContent, BottomNav). Describe their layout relationship.

Recursive Element Analysis: For each block, list all individual elements (Text, Icons, Buttons), their specific properties (text, font, colors, size, shape), and their internal layout (Row, Column, alignment, spacing, order).

2. Discrepancy & Action Plan
Compare: Review the Source Code to Modify against your Visual Decomposition (Step 1).

List Discrepancies: Itemize every visual difference between the target design and the current code.

Formulate Action Plan: For each discrepancy, detail the specific code changes required to fix it.

Phase 2: Code Generation & Execution
Goal: Rewrite the source code based on the Action Plan."""

        /**
         * includePlanningPrompt is captured by the anonymous provider, so every prompt it builds
         * uses the value fixed when the agent was constructed.
         */
        private fun createPromptProvider(includePlanningPrompt: Boolean): PromptProvider {
            return object : PromptProvider {
                /**
                 * The system prompt is rebuilt on every call from the given context rather than
                 * cached. Only context.project is read, to create the SystemPrompt.
                 */
                override fun prompt(context: InvocationContext): Prompt {
                    // Inside the builder block, the text sections are appended in a fixed order:
                    // persona, objective and workflow header, the rules for scope and code
                    // generation, and then the advisory verification steps. The rules refer back
                    // to the workflow, so moving them ahead of the header would break that flow.
                    return SystemPrompt(context.project).defaultAgent(includePlanningPrompt) {
                        text(
                            """
Persona

You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.""",
                            emptyList(),
                        )
                        // The header constant is reused here unchanged, so this call and any other
                        // code using the constant share one definition of the workflow and of the
                        // input order.
                        text(MATCH_UI_TO_TARGET_IMAGE_PROMPT_HEADER, emptyList())

                        // This is a raw string without trimIndent, so its line breaks and
                        // indentation reach the model exactly as written, including the blank
                        // first line after the opening quotes. The Prime Directive here limits how
                        // far functional changes spread but explicitly says UI changes must not be
                        // limited that way. Anyone editing these rules needs to keep both halves.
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
- **Source of Truth:** The target image is the single source of truth for the visual design.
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
""",
                            emptyList(),
                        )
                        // The tool names analyze_current_file, gradle_build and
                        // render_compose_preview are plain text here. Nothing in this class checks
                        // them against the tools set given to the constructor, so renaming a tool
                        // means updating this string by hand. The cap of 5 fix iterations also
                        // exists only as an instruction to the model and is not enforced in code.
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
                            emptyList(),
                        )
                    }
                }
            }
        }

        /**
         * Static helper to create a prompt specifically for UI matching tasks.
         */
        fun createUserPrompt(
            project: Project,
            currentImage: Blob,
            sourceCode: VirtualFile,
            targetImage: Blob
        ): Prompt {
            // The prompt has two parts: a user message carrying the instruction and both images,
            // followed by a context section that attaches the source file. The file's contents
            // never appear inline in the message text.
            return buildPrompt(project) {
                userMessage {
                    // The instruction comes before the images so that the labels that follow read
                    // as the parts of this one request.
                    text("Update the source code to make the current UI match the target image.", emptyList())
                    // Each image is preceded by its own text label, because the image blobs carry
                    // only data and a MIME type and could not otherwise be told apart.
                    text("current image: ", emptyList())
                    // The Blob's data and mimeType are passed through directly, with no conversion
                    // or resizing in this method, so the caller decides the image format.
                    blob(currentImage.data, currentImage.mimeType, emptyList(), emptyMap())
                    // The target image always comes second, after the current rendering, which
                    // matches items 1 and 2 of the header.
                    text("target image: ", emptyList())
                    blob(targetImage.data, targetImage.mimeType, emptyList(), emptyMap())
                }
                // The file is attached under the label "source code", the same wording as item 3
                // in the header, which links the attachment to the workflow's Source Code step.
                context { virtualFile(sourceCode, "source code", true, null, false) }
            }
        }
    }
}
