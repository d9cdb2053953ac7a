/*
 * Drives a language-model agent that rewrites Jetpack Compose code to fix visual lint and
 * accessibility issues. When run is called, it discards nothing of the caller's flow except the
 * run config. It builds a new prompt from a fixed task text plus the given issues and then hands
 * control to the LlmAgent base run. The issue list is fixed at construction. Every run therefore
 * sends the same issue text, and affected files are read from disk again each time the prompt is
 * built.
 */
package com.android.studio.ml.designer.compose.preview.agents

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.util.projectRelativePath
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.android.tools.idea.studiobot.GenerationConfig
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

@StabilityInferred(parameters = 0)
class VisualLintIssuesAgent(
  private val project: Project,
  private val visualLintIssues: List<VisualLintRenderIssue>,
  tools: Set<Tool<*>>,
) : LlmAgent(tools = tools) {

  /**
   * Builds one user message whose text always starts with INITIAL_PROMPT. It then adds either a
   * single instruction to run the lint tool or a numbered block per issue followed by the full
   * source of that issue's files. The caller's prompt is passed to the prompt builder as the
   * existing prompt.
   */
  private fun buildPrompt(existingPrompt: Prompt?): Prompt {
    return buildPrompt(project, existingPrompt) {
      userMessage {
        text(INITIAL_PROMPT, emptyList())
        if (visualLintIssues.isEmpty()) {
          // No issues were given, so the model has to collect them with the lint tool itself
          text(
            "You must run the `visual_lint_service_tool` tool and fix all the issues found by the tool",
            emptyList()
          )
        } else {
          // This header is added once, before the per-issue blocks, and only when at least one
          // issue was supplied.
          text("Fix the following visual lint issues. This is the input with the list of issues:", emptyList())
          // Issues are numbered from one, so a list of three yields headers "Issue 1" to "Issue 3"
          // in list order. Affected file paths are joined one per line and made relative to the
          // project.
          visualLintIssues.forEachIndexed { index, issue ->
            val issuePrompt =
              """## Issue ${index + 1}
        ${issue.summary}
        ${issue.description}

        Issue found when rendering and analyzing the visual lint issues in the following files:
        ${issue.affectedFilesWithNavigatable.joinToString("\n") { projectRelativePath(it, project) }}
      """
            // The issue's affected files are passed along with the issue text as well as with each
            // code block below.
            text(issuePrompt, issue.affectedFiles)
            // Files are embedded per issue, not once per run, so a file affected by two issues
            // appears twice in the message.
            issue.affectedFiles.forEach {
              // Reads the file's raw bytes and decodes them as UTF-8, tagging every file as Kotlin
              // code.
              code(it.contentsToByteArray().toString(Charsets.UTF_8), MimeType.KOTLIN, issue.affectedFiles)
            }
          }
        }
      }
    }
  }

  /**
   * The userPrompt is not sent as is; it only serves as the existing prompt for buildPrompt.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    userPrompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    // The runConfig argument is not used: every run is started with RunConfig(40), while the
    // model, context and generation config are passed through unchanged.
    return super.run(context, model, buildPrompt(userPrompt), RunConfig(40), generationConfig)
  }

  companion object {
    /**
     * A raw string, so its line breaks and leading indentation are sent to the model exactly as
     * written here.
     */
    private const val INITIAL_PROMPT =
      """
        ### Your task
        You will be given a Kotlin code using Jetpack Compose (@Composable) and a list of visual lint issues found within it.
        Your task is to rewrite the provided Kotlin code to fix all listed visual lint issues. Adhere strictly to the following rules:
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
