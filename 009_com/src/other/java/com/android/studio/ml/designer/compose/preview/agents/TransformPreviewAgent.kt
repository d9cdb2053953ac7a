/*
 * Defines an LLM agent that edits Jetpack Compose preview functions, together with the two prompts
 * it works from. The companion's prompt provider builds a fresh system prompt on each call. It
 * sets persona, briefing, editing rules and verification advice, in that order, on top of the
 * default agent prompt. The planning flag goes both to LlmAgent and to that default prompt.
 * createUserPrompt builds the per-request user turn from the preview function's name, the user's
 * text, a PNG of the current rendering and the source files that pass the AI exclude filter. It
 * reads files under a read action, builds the prompt, and only then checks the context-sharing
 * setting.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.studio.ml.designer.compose.preview.transform.collectContextFiles
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project

/**
 * An LLM agent specialized in modifying Jetpack Compose @Preview functions.
 *
 * The agent uses a system prompt to follow guidelines for creating pixel-perfect,
 * surgical UI changes for rapid prototyping.
 */
class TransformPreviewAgent(
  tools: Set<Tool<*>>,
  usePlanningMode: Boolean = false
) : LlmAgent(usePlanningMode, createPromptProvider(usePlanningMode), tools) {

  /**
   * Both helpers live in the companion because createPromptProvider is called in the superclass
   * constructor arguments, where no instance members can be used yet.
   */
  companion object {
    /**
     * The four numbered items describe what createUserPrompt sends: the "Target Function:" and
     * "User Request:" prefixes, the image blob and the context files. If that message changes,
     * this header should change with it.
     */
    private const val PROMPT_HEADER = """### Your Mission Briefing
You are being activated to modify a specific UI component. A complete context package
has been prepared for you, containing:
1. **Target Function:** The name of the `@Preview` Composable to modify.
2. **User Request:** A short, direct command from the user.
3. **Current UI Image:** An image of how the "Target Function" currently looks.
4. **Relevant Source Files:** The full text of the primary file and several supporting
   files that the IDE has determined are relevant. You have this information immediately."""

    /**
     * Builds the system prompt of the agent on top of the default agent prompt.
     */
    private fun createPromptProvider(includePlanningPrompt: Boolean) = object: PromptProvider {
      // A new SystemPrompt is built for the project of every invocation context rather than
      // cached. The text blocks inside this builder are appended in the order written, so moving a
      // block changes its position in the final system prompt.
      override fun prompt(context: InvocationContext): Prompt = SystemPrompt(context.project).defaultAgent(includePlanningPrompt) {

        // The persona block goes first so that the later rules are read in that role.
        text("""
Persona

You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.""", emptyList())

        // The shared header is reused here so the system prompt names the same four inputs that
        // arrive in the user message.
        text(PROMPT_HEADER, emptyList())

        // This block holds the binding editing rules. The later verification block is explicitly
        // marked as advisory, so rules that must be obeyed belong here.
        text("""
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
- **Source of Truth:** The User Request is the single source of truth for the change.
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
""", emptyList())

        // This text names the tool calls analyze_current_file, gradle_build and
        // render_compose_preview. Keep it in step with the names of the tools handed to the
        // constructor. It also sets a limit of five fix-and-recheck rounds.
        text("""
### OPTIONAL, ADVISORY GUIDELINES for verifying changes

After you've made all necessary changes in the code, you need to verify these changes.

The following checks, tool calls and their order are **recommendations and not rules**. Treat this section as a set of suggested **DEFAULT BEHAVIORS**.

**Your independent, contextual reasoning is the ABSOLUTE FINAL AUTHORITY.** If you perceive that following any suggestions below would result in an unnecessary, less effective or less helpful behaviour for the user experience, you are **EXPLICITLY COMMANDED TO IGNORE AND OVERRIDE** which tools to call and in which order:

1. **Condition:** Determine whether you've edited a single file or multiple files in total.
2. **IF** you've edited more than one file: first call analyze_current_file, then second gradle_build, then third call render_compose_preview tool.
3. **ELSE IF** you've edited a single file: first call analyze_current_file, then second render_compose_preview tool.
4. **FINALLY**, if any issues are found, attempt to fix them and run these checks again. Iterate at most 5 times.

**MUST** [NEVER SKIP THIS STEP] After finishing all the processing, you must ask the user if they are satisfied with the result. If it's not satisfied, ask what should be adjusted.
    """, emptyList())

      }
    }

    /**
     * Builds the user turn for one transform request. It throws IllegalStateException from the
     * final check when the built prompt uses files as context and the project has not enabled
     * context sharing. So callers that might hit this should confirm the setting before calling.
     */
    fun createUserPrompt(
      project: Project,
      previewContext: ComposePreviewActionContext,
      userQuery: String): Prompt {

      // This call runs before and outside the read action. Only the reading of file text and the
      // function name below happens under the lock.
      val contextFilesResult = collectContextFiles(previewContext.previewFunction)

      // File contents need to be read in a read action.
      val (fileContext, previewFunctionName) = runReadAction {
        // The order is the primary file first, then the supporting files. If the primary file is
        // excluded, the list starts with the supporting files, and if every file is excluded it
        // stays empty.
        val fileContext = mutableListOf<Prompt.ContextFile>()
        // The primary file with the highest priority
        if (!StudioBot.getInstance().aiExcludeService(project).isFileExcluded(contextFilesResult.primaryFile.virtualFile)) fileContext.add(
          Prompt.ContextFile(
            file = contextFilesResult.primaryFile.virtualFile,
            directText = contextFilesResult.primaryFile.text,
            attachedByUser = true,
            textRange = previewContext.previewFunction.textRange
          )
        )

        // Filter out any files that are excluded by the AI exclude service
        val aiExcludeService = StudioBot.getInstance().aiExcludeService(project);
        // Supporting files go through the AI exclude filter too. The primary file is only
        // included above when the service does not exclude it.
        val filteredSupportingFiles = contextFilesResult.supportingFiles.filter { file ->
          !aiExcludeService.isFileExcluded(file.virtualFile)
        }

        // Supporting files are wrapped with only the file and its text. Unlike the primary file,
        // they get no text range and no explicit attachedByUser = true, so their default decides
        // whether they trigger the context-sharing requirement below.
        fileContext.addAll(filteredSupportingFiles.map { file ->
          Prompt.ContextFile(
            file = file.virtualFile,
            directText = file.text
          )
        })

        // Return a Pair containing both the list of files and the function name
        Pair(fileContext, previewContext.previewFunction.name)
      }

      // The builder is created after the read action ends. Assembling the prompt therefore does
      // not hold the lock, and it only uses the plain list and name returned from it.
      val promptBuilder = PromptBuilderImpl(project)

      // The user message has four parts in order: target name, request, image, then the file
      // context attached inside the same message.
      promptBuilder.userMessage {
        // The function name may be null, and then this becomes "Target Function: the preview".
        text("Target Function: ${previewFunctionName ?: "the preview"}", emptyList())
        // userQuery is inserted verbatim with no trimming or escaping. An empty query yields just
        // "User Request: ".
        text("User Request: $userQuery", emptyList())
        // The image bytes are read here, outside the read action, and are always labelled PNG.
        blob(previewContext.image.getImageBytes(), MimeType.PNG, emptyList(), emptyMap())

        // This is called on the outer builder from within the userMessage block, so the files
        // attach to this request's prompt. An empty fileContext still produces the call, just with
        // no files.
        promptBuilder.context {
          files(fileContext)
        }
      }

      // The prompt is built before the sharing check because the check inspects the finished
      // messages. If the check fails, the built prompt is discarded.
      val prompt = promptBuilder.build()

      // Ensure that context sharing is allowed before building a prompt that uses any files as context
      val usedAnyFiles = prompt.messages.any { it.chunks.any { it.filesUsed.isNotEmpty() } || (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser }) }
      // usedAnyFiles is true when any chunk lists used files, or when any context message holds a
      // file not attached by the user. For example, a prompt whose only file is the primary one
      // (attachedByUser = true) and whose chunks list no files passes without consulting the
      // setting. A prompt with one supporting file whose attachedByUser is false needs context
      // sharing enabled, or check throws with the message shown.
      check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) { "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context." }

      return prompt
    }
  }
}
