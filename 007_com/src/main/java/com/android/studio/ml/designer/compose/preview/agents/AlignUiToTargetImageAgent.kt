/*
 * Asks a model to rewrite a Compose source file so that its rendered UI matches a target image.
 * When the returned flow is collected, `run` builds a prompt in a fixed order: the current image,
 * then the target image, then the source file as context, then the instruction text. It then
 * refuses to continue if the prompt uses files while context sharing is off. Otherwise it hands
 * the prompt to a plain `LlmAgent` equipped with the project's tools and passes on every content
 * item that agent produces.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * The instruction text says its inputs arrive as current image, target image, then source code, so
 * the message order built in `run` must stay in that sequence or the model will compare the wrong
 * things.
 */
private const val ALIGN_UI_TO_TARGET_IMAGE_PROMPT = """
Persona

You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.

Objective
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
Goal: Rewrite the source code based on the Action Plan.

Overarching Principles (Non-Negotiable)
Pixel-Perfect Accuracy: The UI must be visually identical to the Target Image.

No Assumptions: Trust only the Target Image as the source of truth.

No Code Comments: Do not include comments in the final output, except for // TODO: for ambiguities.

No Hardcoded Preview Data: Separate all preview/fake data from production composables.

Compose API Guidelines: Adhere to all Jetpack Compose API guidelines.

DO NOT STOP until all steps are complete.

DO NOT IMPORT ICONS or RESOURCES that don't exist or cause an error.

Code Structure & Quality
Modularity: Decompose UI into small, reusable composable functions.

Readability: Use named arguments for composables and modifiers (e.g., padding = 16.dp).

Reusability: Apply outer spacing at the calling composable level, not within reusable components.

Layout & Sizing
Sizing: Use explicit .dp for fixed dimensions; weight or fill for fluid components.

Modifier Order: Apply modifiers logically (e.g., padding before clickable).

Spacing: Use Spacer for fixed gaps; Arrangement.spacedBy() for consistent spacing in lists. Use standard increments (4, 8, 16 dp) unless specified.

Adaptive Layouts: Use calculateWindowSizeClass for responsiveness. Avoid BoxWithConstraints.

Styling & Theming
Colors: Prioritize MaterialTheme colors. Use literal hex values if not available in the theme.

Elevation: Use Surface or Material components for elevation, not direct .elevation().

[Non-Negotiable] steps for finding the correct Icons:

1. Use the closest equivalent from existing project resources.

2. If not available, use the closest equivalent from the standard Material Icons library. Ensure its dependency is added to the project if not already present

3. If neither is suitable and available, use a generic placeholder icon (e.g., Icons.Default.PlaceHolder or a Box with a background color). Do NOT attempt to import non-existent icons.

Images: Use a placeholder (e.g., Image(painter = ColorPainter(Color.Gray), ...)) if the specific image is unavailable.

Accessibility: Provide contentDescription for icons/images conveying information. Ensure touch targets are at least 48x48dp.

Typography
Font Properties: Specify fontWeight, fontSize (in sp), and color.

Font Family: Defer to the application's theme. Do not hardcode.

Text Details: Accurately replicate textAlign, lineHeight, maxLines, and overflow.

Output Step
Change the code in the provided source code file.  The file must contain only the complete, corrected, and final Jetpack Compose code

[Non-Negotiable] FINAL STEP
1. Compile the produced code
2. Render the compose preview of the produced code
3. if there are compilation or render errors, You must loop on the errors until it's all fixed.
  """

/**
 * Holds the two images and the file to rewrite; `run` reads all three each time it is collected.
 */
class AlignUiToTargetImageAgent(
  val currentImage: Blob,
  val sourceCode: VirtualFile,
  val targetImage: Blob
) : LlmAgent(){

  /**
   * The returned flow is cold, so no prompt is built, no setting is checked and no model call
   * happens until a collector subscribes; the passed `userPrompt` is not sent, because the prompt
   * is built here instead.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    userPrompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> = flow {
    // The builder is tied to the project so that file context can be resolved against it.
    val builder = PromptBuilderImpl(context.project)
    // Each image is preceded by a text label so that the model can tell which blob is the current
    // rendering and which is the target.
    builder.userMessage {
      text("current image: ")
      blob(currentImage.data, currentImage.mimeType)
      text("target image: ")
      blob(targetImage.data, targetImage.mimeType)
    }
    builder.context {
      // Attaches the file as a context message labelled "source code", which sits between the
      // image message and the instruction message.
      virtualFile(sourceCode, "source code", true, null, false)
    }
    builder.userMessage {
      // The fixed instructions go last, after the images and the code they refer to.
      text(ALIGN_UI_TO_TARGET_IMAGE_PROMPT)
    }

    // The messages are checked below only after `build()`, because the check inspects the finished
    // prompt.
    val prompt = builder.build()
    // Prompts that carry file content may only be sent when context sharing is enabled
    val usedAnyFiles = prompt.messages.any { message ->
      message.chunks.any { it.filesUsed.isNotEmpty() } ||
        (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
    }
    // If files are used and sharing is not allowed, this throws IllegalStateException, so the flow
    // fails before any request reaches the model.
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
    // A fresh `LlmAgent` with the project's tools runs the built prompt, and `emitAll` forwards
    // its content items in order until that flow completes.
    emitAll(LlmAgent(tools = ToolsProvider.getTools(context.project)).run(context, model, prompt, runConfig, generationConfig))
  }
}
