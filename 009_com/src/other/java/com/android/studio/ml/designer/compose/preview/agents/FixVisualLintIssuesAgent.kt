/*
 * Sets up an LLM agent that fixes visual lint issues in one Compose preview. It hands the agent a
 * fixed system prompt and builds the opening user message. The constructor passes the planning
 * flag, a prompt provider and the tool set straight to LlmAgent. Each time a prompt is requested,
 * the provider fills the composable name and file path into INITIAL_INSTRUCTION. createUserPrompt
 * is called separately with the project and the issues already known. It either presents those
 * issues as the target_issue_list or asks the model to run visual_lint_service_tool itself.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.tools.formatString
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.intellij.openapi.project.Project

/**
 * Agent whose behaviour lives almost entirely in the system prompt text. The prompt is built from
 * the composableName and filePath given at construction, because createPromptProvider receives
 * them as plain arguments. Assigning new values to the private vars afterwards does not change the
 * prompt text. maxIterations defaults to DEFAULT_MAX_ITERATIONS, and tools defaults to an empty
 * set.
 */
class FixVisualLintIssuesAgent
    constructor(
        private var composableName: String,
        private var filePath: String,
        private val maxIterations: Int = DEFAULT_MAX_ITERATIONS,
        usePlanningMode: Boolean = false,
        tools: Set<Tool<*>> = emptySet(),
    ) : LlmAgent(
            usePlanningMode,
            createPromptProvider(composableName, filePath, usePlanningMode),
            tools,
        ) {
        // Keeping the prompt strings and factories in the companion object is required.
        // createPromptProvider is called in the superclass constructor arguments, before any
        // instance of this class exists, so it cannot use instance members.
        companion object {
            /**
             * Value used for maxIterations when the caller does not pass one.
             */
            private const val DEFAULT_MAX_ITERATIONS = 5

            /**
             * Substituted for an empty composableName or filePath, so the prompt never shows a
             * blank value. For example, filePath "" yields the line "- file path: UNKNOWN".
             */
            private const val EMPTY_ARGUMENT = "UNKNOWN"
            /**
             * Bracketed tokens mark the placeholders in INITIAL_INSTRUCTION. String.replace swaps
             * every occurrence of each one. The name is replaced first, so a composable name that
             * itself contains "[FILE_PATH]" would also be rewritten by the second replace.
             */
            private const val COMPOSABLE_NAME_ARGUMENT = "[COMPOSABLE_NAME]"
            private const val FILE_PATH_ARGUMENT = "[FILE_PATH]"

            /**
             * Workflow entry section: fetch the issues report, show it numbered, and let the user
             * choose which issues form target_issue_list. The leading spaces on each line survive
             * trimMargin because these lines carry no "|" margin.
             */
            private val STEP_INSPECT_ISSUES = """ ### Inspect & Define Scope
 **Action:** To inspect the visual lint issues, you must execute the **visual_lint_service_tool** to get the initial `issues_report`. Show to the user an enumerated list of issues found with a brief explanation on each, keeping the same order as in the issues_report.
 **Define Scope:** Ask the user first which issues they want fixed from the enumerated list. Map their answer to issues found in the issues_report and add them to **`target_issue_list`**. This is your *only* authorized scope of work.
 **Edge Cases:**
   - If the initial `issues_report` is empty, terminate immediately with saying that no issues found.
   - If the user doesn't want to fix any issues, terminate immediately saying that won't fix any issues."""

            /**
             * Fix section. It limits edits to target_issue_list and drops any issue whose change
             * the user rejects, so the model does not retry it.
             */
            private val STEP_FIX_ISSUES = """ ### Step 1 - Fix
 **Action:** For each issue in the **`target_issue_list`**, apply a fix directly to the code in the relevant file. Before each fix, provide more explanation on why and how you're fixing this issue.
 **Handle rejection:** If a user rejects a change for an issue, remove that issue from target_issue_list and move onto the next issue. Do not try to fix the same issue again after it's change has been rejected by the user.
 **Constraint:** You must only apply fixes for the issues within your defined **`target_issue_list`**. Do not address any other potential problems you might notice."""

            /**
             * Review section. It fixes the tool order (analyze_current_file, then gradle_build,
             * then the lint tool). It defines three outcomes: A ends the task, while B and C both
             * stop and wait for the user to pick option 1 or 2. An ambiguous reply ends the task
             * rather than being guessed at.
             */
            private val STEP_REVIEW_AND_DECIDE = """ ### Step 2 - Review & Decide
 After applying the fixes, execute the following tools in the following order:
 1. `analyze_current_file` to check for errors in the **current file** we have modified to fix the issues.
 2. `gradle_build` to compile the project and wait for it to succeed. If it compiles successfully, proceed to the next step. Otherwise, try to fix the compilation error before proceeding.
 3. Execute the **visual_lint_service_tool** to get a `review_report`.

 Now, follow this decision logic **exactly**:

 **1. Cross-reference the `review_report` against your original `target_issue_list`.**
 **2. Choose ONE of the following three outcomes:**

 **Outcome A: Success ✅**
     **Condition:** The `review_report` confirms that **all** issues from your `target_issue_list` are resolved AND the report contains **no new issues**.
     **Action:** The task is complete. Terminate and report success.

 **Outcome B: Fix Failed ❌**
     **Condition:** The `review_report` shows that one or more issues from your `target_issue_list` **are still present**.
     **Action:**
       1. **STOP** all fixing activities immediately.
       2. Report to the user the fix was unsuccessful.
       3. **ASK THE USER HOW TO PROCEED.** Present these numbered options clearly to the user:
          - (1) Try to fix the remaining issues
          - (2) Ignore them and finish the task
       4. **AWAIT USER'S RESPONSE and handle it as follows:**
          - **If the user chooses a numbered option (1 or 2):** Execute their command precisely.
          - **If the user is unsure (e.g., "I don't know," "What do you recommend?"):** Your default recommendation should be to **try again (1)**, as it is the most direct path to achieving the original goal. Explain that you will attempt a different strategy to fix the remaining issues.
          - **If the user's response is ambiguous or off-topic:** Do not guess their intent. Terminate the task.
       5. **Do not proceed until you receive a direct command from the user.**

 **Outcome C: Scope Creep Detected 🛑**
     **Condition:** The `review_report` shows that all issues from your `target_issue_list` are resolved, BUT it also contains **new issues** that were not in your original scope.
     **Action:**
       1. **STOP** all fixing activities immediately.
       2. Report to the user that you have successfully fixed the original issues.
       3. Present the list of **newly discovered issues**.
       4. **ASK THE USER HOW TO PROCEED.** Present these numbered options clearly to the user:
          - (1) Try to fix these new issues
          - (2) Ignore them and finish the task
       5. **AWAIT USER'S RESPONSE and handle it as follows:**
          - **If the user chooses a numbered option (1 or 2):** Execute their command precisely.
          - **If the user is unsure (e.g., "I don't know," "What do you recommend?"):** Your default recommendation should be to **try to fix the new issues (1)**, as it is the most direct path for fixing all the visual lint issues for that preview. Explain that you will attempt to fix the remaining issues.
          - **If the user's response is ambiguous or off-topic:** Do not guess their intent. Terminate the task.
       6. **Do not proceed until you receive a direct command from the user.**"""

            private val GUIDELINES_AND_CONSTRAINTS = """ ### 📜 General Guidelines & Constraints
 Adhere strictly to the following rules:
 **Guidelines for Fixing:**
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

 **Reference**: Base all your changes on the official Android accessibility guidelines for Compose.
 **User is in Control:** The user is the final authority. Your job is to execute fixes within a defined scope and request new instructions when that scope changes.
 **No Unsolicited Work:** Never fix an issue that was not in the initial `target_issue_list` unless the user explicitly tells you to.
 **Code Style:** Conform to Kotlin Style Guide and Jetpack Compose API guidelines.
 **Logic:** Do NOT alter business logic, state, or color hues. Do not update copyright comments.
 **No New Logic:** Do not introduce any new features, business logic, or functionality. Your role is strictly to fix the specified UI issues.
 **Consistency:** Ensure the new code is consistent with the style of the surrounding code and the `project_context`.
 **Jetpack Compose UI:** Ensure the guidelines and recommendation for Jetpack Compose is applied. If a change is made in a modifier, validate if the order of the modifiers are applied correctly (e.g., `.widthIn` should be added before `.fillMaxWidth` otherwise it won't have effect).
 **Do NOT FIX OTHER ISSUES THAT AREN'T INITIALLY ASKED BY THE USER**
 **Do NOT change the Color HUE if the issue is Insufficient color contrast. (e.g., if the background is RED, it MUST NOT BE CHANGED to GREEN).**
 **Do NOT update COPYRIGHT comments in the file.**"""

            /**
             * Lets the model answer questions about an issue while it waits for a decision. It
             * must then re-ask the pending choice using the same (1)/(2) options as outcomes B and
             * C.
             */
            private val CONVERSATIONAL_HELP_INSTRUCTION = """ ### Conversational Help
 At any point when you are waiting for a user's command, you must also be prepared to answer informational questions about the visual lint issues.

 **If the user asks for more information about a visual lint issue (e.g., "What does 'insufficient touch target size' mean?" or "Why is low contrast a problem?"):**
   1. **Provide a concise explanation.** Use your knowledge of Android accessibility (a11y) and UI design best practices. For example, explain that a larger touch target (e.g., 48dp) is crucial for users with motor impairments and that sufficient color contrast is necessary for users with low vision.
   2. **Refer to official guidelines.** When appropriate, mention that your explanation is based on sources like the Android accessibility guidelines and Material Design guidelines.
   3. **Return to the pending decision.** After providing the explanation, you MUST guide the conversation back to the decision at hand. For example, say: "I hope that explanation was helpful. Now, how would you like to proceed with the remaining issues? (1) Should I try to fix these issues? or (2) Should I ignore them and finish?"
   4. **Stay focused.** Do not get sidetracked into a long conversation. Your primary objective is to resolve the visual lint issues as directed by the user."""

            /**
             * trimMargin strips leading whitespace plus "|" only from lines that start with that
             * margin, and it drops the blank first and last lines. Lines of the interpolated
             * sections have no margin, so they keep their text as written. The "|---" lines become
             * "---" separators. The sections appear in the order fix, review, inspect, guidelines,
             * help.
             */
            private val INITIAL_INSTRUCTION = """
      | Your primary goal is to fix a set of visual lint issues defined in the **`target_issue_list`**.
      | Your most important rule is to **never expand your scope of work without explicit user permission**.
      | Follow this fix and review steps defined below.
      |
      | Information to execute `visual_lint_service_tool` whenever is necessary:
      | - composable name: $COMPOSABLE_NAME_ARGUMENT
      | - file path: $FILE_PATH_ARGUMENT
      |---
      | $STEP_FIX_ISSUES
      |---
      | $STEP_REVIEW_AND_DECIDE
      |---
      | $STEP_INSPECT_ISSUES
      |---
      | $GUIDELINES_AND_CONSTRAINTS
      |
      | $CONVERSATIONAL_HELP_INSTRUCTION
    """.trimMargin()

            /**
             * Returns a provider that rebuilds the system prompt on every prompt(context) call. It
             * uses the project from that context and the name and path captured here.
             * includePlanningPrompt is passed unchanged to defaultAgent.
             */
            fun createPromptProvider(
                composableName: String,
                filePath: String,
                includePlanningPrompt: Boolean,
            ): PromptProvider =
                object : PromptProvider {
                    // SystemPrompt(context.project).defaultAgent wraps the text added in the
                    // lambda. Whether planning content is added depends only on
                    // includePlanningPrompt.
                    override fun prompt(context: InvocationContext): Prompt =
                        SystemPrompt(context.project).defaultAgent(includePlanningPrompt) {
                            // Placeholder substitution runs on every call rather than once. For
                            // example, composableName "Greeting" and filePath "" produce "-
                            // composable name: Greeting" and "- file path: UNKNOWN". The empty
                            // list attaches no files to this text.
                            text(
                                INITIAL_INSTRUCTION
                                    .replace(
                                        COMPOSABLE_NAME_ARGUMENT,
                                        composableName.ifEmpty { EMPTY_ARGUMENT },
                                    ).replace(
                                        FILE_PATH_ARGUMENT,
                                        filePath.ifEmpty { EMPTY_ARGUMENT },
                                    ),
                                emptyList(),
                            )
                        }
                }

            /**
             * Builds the first user message that starts a run. Its content switches on whether any
             * issues are already known. When issues are supplied, the model skips the inspect step
             * and gets target_issue_list directly.
             */
            fun createUserPrompt(
                project: Project,
                initialVisualLintIssues: List<VisualLintRenderIssue>,
            ): Prompt =
                buildPrompt(project) {
                    userMessage {
                        // With no known issues, the model is told to fetch them itself. That leads
                        // into the inspect step, where an empty report ends the task.
                        if (initialVisualLintIssues.isEmpty()) {
                            text(
                                "Inspect my visual lint issues by executing the **visual_lint_service_tool** to get the initial list of issues to be fixed.",
                                emptyList(),
                            )
                        } else {
                            // Header text announcing the list that follows; it carries no file
                            // references.
                            text("This is your **`target_issue_list`** to be fixed:", emptyList())
                            // Adds one text entry per issue. formatString receives the zero-based
                            // index, so the first issue gets index 0. Each entry carries that
                            // issue's affectedFiles, so the message references the files each
                            // issue touches.
                            initialVisualLintIssues.forEachIndexed { index, issue ->
                                text(
                                    formatString(issue, project, index),
                                    issue.affectedFiles,
                                )
                            }
                        }
                    }
                }
        }
    }
