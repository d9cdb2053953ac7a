/*
 * Builds the prompts for an LLM agent that fixes Compose Preview render issues. The companion
 * supplies a system-prompt provider to the `LlmAgent` constructor: a persona plus the task rules,
 * with an optional planning section. `createUserPrompt` turns a list of `Issue`s into one user
 * message with a numbered section per issue, then adds a hint chosen from the first issue's
 * throwable. After building the prompt it requires context sharing to be enabled if any message
 * used files.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.rendering.errors.ComposeRenderErrorContributor
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.intellij.openapi.project.Project

/**
 * The tools and the planning flag go straight to `LlmAgent`, and the same flag also decides
 * whether the system prompt includes planning instructions.
 */
class FixRenderIssueAgent(
  tools: Set<Tool<*>>,
  usePlanningMode: Boolean = false,
) :
  LlmAgent(usePlanningMode = usePlanningMode, createPromptProvider(usePlanningMode), tools =
  tools){

  companion object {
    /**
     * The hint texts are triple-quoted, so their line breaks and indentation reach the prompt
     * exactly as written here. `getAdditionalPromptInstructions` picks at most one of them.
     */
    private const val VIEW_MODEL_HINT = """
      This appears to be a ViewModel-related error, as Previews cannot instantiate them directly.
      A common solution is to refactor the Composable to accept state parameters directly, instead
      of the whole ViewModel instance.
      Alternatively, consider mocking the ViewModel or providing a custom factory for the Preview.
      """

    private const val CLASS_CAST_EXCEPTION_HINT = """
      To resolve this error and ensure the resilience of the Composables across both preview and
      runtime environments, the recommended practice is to avoid direct casting. Instead, you
      should implement a safe, recursive findActivity() extension function. This function is
      designed to properly traverse the Context hierarchy, returning the actual Activity when
      present or safely yielding null when running in a preview. This allows you to interact
      with the Activity using the safe-call operator ?., thereby preventing rendering errors
      and maintaining a smooth development workflow.
      """

    private const val COMPOSITION_LOCAL_NOT_FOUND_HINT = """
      This error is not a bug in the Compose framework; it is an intentional "fail-fast" mechanism.
      Here's the background you need to know:
      * Purpose of CompositionLocal: It's a way to pass data down the composable tree implicitly,
      without having to pass it as a parameter to every single composable.
      * Creation: When a CompositionLocal is created (e.g., with staticCompositionLocalOf), it
      requires a defaultFactory lambda. This lambda is only executed if a composable tries to access
       the local's value (via .current) but no value has been provided by an ancestor in the tree.
      * The Crash: For essential services that have no sensible default (like theme colors or screen
      density), the standard practice is to make this defaultFactory throw an IllegalStateException.
      The error is always solved by wrapping the composable (or one of its ancestors) in the correct
       CompositionLocalProvider composable, which provides a value for that specific
       CompositionLocal.
      """

    /**
     * This is public and is used as the second text chunk of the system prompt, after the persona.
     */
    const val INITIAL_PROMPT = "Your task is to act as a pair programmer and fix render issues in a Composable function.\n" +
            "You will be given the relevant code and a list of render issues from Android Studio.\n" +
            "Your goal is to provide a corrected version of the code that resolves these issues and\n" +
            "renders correctly in the Android Studio Preview. Please provide the corrected code and add\n" +
            "comments explaining the changes you made.\n" +
            "\n" +
            "Do not ask which file the error is in; instead use any information from the stack trace\n" +
            "or which file the user is currently active in to find this information out.\n" +
            "\n" +
            "Try to not ask any clarifying questions but instead act as a detective to figure out the\n" +
            "cause of the problem yourself.\n" +
            "DO NOT change any code that is not directly part of the fix even if it would make the code\n" +
            "cleaner or better!"

    /**
     * This lives in the companion because the constructor passes its result to the superclass,
     * before any instance exists. The returned provider builds a new prompt on every invocation,
     * using that invocation's project.
     */
    private fun createPromptProvider(includePlanningPrompt: Boolean): PromptProvider {
      return object : PromptProvider {
        override fun prompt(context: InvocationContext): Prompt {
          return SystemPrompt(context.project).defaultAgent(includePlanningPrompt) {
            text(
              "\nPersona\n\nYou are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.",
              emptyList()
            )
            // The persona is added before the task rules, so the model reads its role first.
            text(INITIAL_PROMPT, emptyList())
          }
        }
      }
    }

    /**
     * The checks run in order and the first match wins. For example, a throwable that passes both
     * the ViewModel and CompositionLocal tests gets only `VIEW_MODEL_HINT`. When no test matches,
     * the result is the empty string, which `createUserPrompt` treats as "no hint".
     */
    private fun getAdditionalPromptInstructions(issue: Issue): String {
      val additionalInstructions = if (ComposeRenderErrorContributor.isViewModelThrowable(issue.throwable))
        VIEW_MODEL_HINT
      else if (ComposeRenderErrorContributor.isCompositionLocalThrowable(issue.throwable))
        COMPOSITION_LOCAL_NOT_FOUND_HINT
      else if (ComposeRenderErrorContributor.isClassCastException(issue.throwable))
        CLASS_CAST_EXCEPTION_HINT
      else
        ""
      return additionalInstructions
    }

    fun createUserPrompt(project: Project, issues: List<Issue>): Prompt {
      val builder = PromptBuilderImpl(project)
      builder.userMessage {
        text("Fix the following render issue. This is the input with the list of issues:", emptyList())

        // Sections are numbered from 1, so two issues produce "## Issue 1" and "## Issue 2". A
        // blank description adds nothing, and a non-blank one goes on its own line after the
        // summary. An issue with no throwable leaves an empty stack-trace line.
        issues.forEachIndexed { index, issue ->
          val description = issue.description.takeIf { it.isNotBlank() }?.let { "\n$it" } ?: ""
          text("""## Issue ${index + 1}
              ${issue.summary}$description
              ${issue.throwable?.stackTraceToString().orEmpty()}
              ${issue.source.displayText}
            """, emptyList())
        }

        // Only the first issue picks the hint, even when several issues are listed. An empty list
        // yields just the header text with no sections and no hint.
        if (issues.isNotEmpty()) {
          val firstIssue = issues.first()

          // Jump through some hoops to conditionally enhance the prompt based on the Throwable class
          val additionalInstructions = getAdditionalPromptInstructions(firstIssue)
          if (additionalInstructions.isNotEmpty()) {
              text("Here are some specific instructions to help you solve this specific issue: " +
                   " $additionalInstructions", emptyList())
          }
        }
      }
      // The prompt has to be built before the check, because file usage is read from the finished
      // messages.
      val prompt = builder.build()
      // A file counts as used if any chunk lists files, or if a context message carries a file
      // the user did not attach.
      val usedAnyFiles = prompt.messages.any { p ->
        p.chunks.any { f -> f.filesUsed.isNotEmpty() } ||
        (p is Prompt.ContextMessage && p.files.any { f -> !f.attachedByUser } )
      }
      if (usedAnyFiles) {
        // If sharing is not allowed, `check` throws `IllegalStateException` with this message and
        // no prompt is returned. A prompt that used no files is returned without consulting the
        // setting at all.
        check(ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
          "User has not enabled context sharing. This setting must be checked before building a prompt that used any " +
          "files as context."
        }
      }
      return prompt
    }
  }
}
