/*
 * Runs a language-model agent that asks the model to rewrite Compose code so that it fixes the
 * accessibility issues found by visual lint. Each call to run first builds a prompt. That prompt
 * keeps the caller's messages and functions, then adds one user message with the fixed task text,
 * each issue's summary, description and affected paths, and the full text of every affected file.
 * Building throws if any message draws on files while context sharing is off for the project.
 * Otherwise the prompt goes to the base LlmAgent.run together with a fixed RunConfig.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.util.projectRelativePath
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.android.tools.idea.studiobot.GenerationConfig
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/**
 * The project is used three times: to create the prompt builder, to turn file paths into
 * project-relative ones, and to check the context-sharing setting. Issues appear in the prompt in
 * list order.
 */
class FixAccessibilityIssuesAgent(
  private val project: Project,
  private val visualLintIssues: List<VisualLintRenderIssue>,
) : LlmAgent() {
  /**
   * When existingPrompt is null, the result holds only the new user message. Otherwise the
   * caller's messages come first and the issue list comes last.
   */
  private fun buildPrompt(existingPrompt: Prompt?): Prompt  {
    val builder = PromptBuilderImpl(project)

    if (existingPrompt != null) {
      builder.addAll(existingPrompt)
      // Functions are carried over by their own call, separately from the messages.
      builder.addAllFunctions(existingPrompt.functions)
    }

    builder.userMessage {
      text(INITIAL_PROMPT, emptyList())
      text("Fix the following accessibility issues. This is the input with the list of issues:", emptyList())
      // Issue numbers are one-based, so index 0 becomes "## Issue 1".
      visualLintIssues.forEachIndexed { index, issue ->
        val issuePrompt =
        """## Issue ${index + 1}
        ${issue.summary}
        ${issue.description}

        Issue found when rendering and analyzing the accessibility issues in the following files:
        ${issue.affectedFilesWithNavigatable
          .joinToString(separator = "\n") { projectRelativePath(it, project) }}
      """
        // Unlike the two fixed texts above, this chunk passes the issue's affected files as its
        // second argument rather than an empty list.
        text(issuePrompt, issue.affectedFiles)
        // TODO: Filter out binary files before.
        issue.affectedFiles.forEach {
          // Each file is read whole, decoded as UTF-8 and tagged as Kotlin. A file shared by two
          // issues is therefore sent twice.
          code(it.contentsToByteArray().toString(Charsets.UTF_8), MimeType.KOTLIN, issue.affectedFiles)
        }
      }
    }
    val prompt = builder.build()
    // Example: with one issue naming one file, that issue's chunks carry files, so the check fails
    // when sharing is disallowed. With no issues, and an existing prompt that uses no files, the
    // check passes even when sharing is off.
    if (prompt.messages.any { it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty()} ||
                              (it is Prompt.ContextMessage && it.files.any { f -> !f.attachedByUser }) } &&
        !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      // error throws IllegalStateException, so run fails before the model is ever called.
      error(
        "User has not enabled context sharing. This setting must be checked before " +
        "building a prompt that used any files as context."
      )
    }
    return prompt
  }

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    userPrompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    // The caller's prompt becomes the base that the issue message is appended to.
    val prompt = buildPrompt(userPrompt)
    // The runConfig argument is not forwarded; RunConfig(40) is always used in its place.
    return super.run(context, model, prompt, RunConfig(40), generationConfig)
  }

  companion object {
    // Task description sent ahead of the list of issues.
    private const val INITIAL_PROMPT = """
        ### Your task
        You will be given a Kotlin code using Jetpack Compose (@Composable) and a list of accessibility issues found within it.
        Your task is to rewrite the provided Kotlin code to fix all listed accessibility issues. Adhere strictly to the following rules:
        1. Reference: Base all your changes on the official Android accessibility guidelines for Compose.
        2. Targeted Fixes: Focus exclusively on fixing issues related to:
           - Small touch target size: An interactive element is smaller than the recommended 48dp by 48dp, making it hard to tap accurately.
           - Insufficient color contrast: The contrast ratio between an element's foreground (text/icon) and its background is below the recommended minimum (4.5:1 for normal text, 3:1 for large text).
           - Missing content description: An informative image or control (like an icon-only button) lacks a contentDescription for screen readers.
           - Uninformative content description: The element's description is generic (e.g., "image," "button") or doesn't convey its purpose or action.
           - Text not scalable: Text does not increase in size when the user changes the system font size setting.
           - Duplicate item description: Multiple distinct, focusable elements on the screen share the same text label, creating ambiguity for screen reader users.
           - Uninformative link text: A hyperlink uses generic text like "Click Here" or "Learn More," which doesn't describe the link's purpose or destination out of context.
           - Redundant description: An element's label includes its type (e.g., "Save button"), which is repetitive because screen readers already announce the element's role.
           - Editable view label: An input field (like a text box) is missing a descriptive label (via hint or labelFor) that explains what information should be entered.
           - Text scaling issue: Text is truncated, overlaps with other elements, or disappears when the user increases the system font size from the default setting.
           - Font Size: Use scalable pixels (sp) and ensure text is large enough to be legible.
           - Disabled element focus: A disabled interactive element is not focusable, preventing a screen reader from announcing its state and why it is disabled.
           - Inaccessible clickable span: A link embedded within a larger block of text (ClickableSpan) is not independently focusable, preventing screen reader users from activating it easily.
        3. Minimal Changes: Do NOT alter the app's logic and state. Only modify attributes necessary to resolve the A11y issues.

        ### Output
        The changes should be complete and runnable.
          - If it's necessary to add any resources (i.e., string, size, color, etc) in the XML file to fix the issue, and to guarantee the code will compile, please do.
          - Add a comment directly above each line you change, explaining the specific A11y fix. For example: // A11y Fix: Increased touch target to 48dp.
          - REQUIREMENT: Apply the necessary changes to fix the issue.
          - Do not provide any apologies or text outside of the final code block.
  """
  }
}
