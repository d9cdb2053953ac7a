/*
 * Runs a language-model agent that repairs preview rendering problems: run replaces the caller's
 * prompt with the one from buildPrompt and passes it to the base LlmAgent. buildPrompt keeps any
 * earlier prompt's messages and functions, then appends one user message that lists every issue,
 * with the issues' files attached.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/**
 * [LlmAgent] that fixes rendering issues in preview Composable functions.
 */
@Suppress("UnstableApiUsage")
class FixRenderIssueAgent(private val project: Project, private val issues: List<Issue>, tools: Set<Tool<*>>) :
  LlmAgent(tools = tools) {

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    userPrompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    // The runConfig argument is not used; every run is capped at 40 model calls.
    return super.run(context, model, buildPrompt(userPrompt), RunConfig(MAX_LLM_CALLS), generationConfig)
  }

  companion object {
    /** Maximum number of LLM calls to perform while fixing render issues. */
    private const val MAX_LLM_CALLS: Int = 40

    private const val INITIAL_PROMPT: String =
      """Your task is to fix render issues in a Kotlin Composable function.
         You will be given the code and a list of issues.
         Your goal is to provide a corrected version of the code that renders correctly in the Android Studio Preview.
         Please provide the corrected code and explain the changes you made."""
  }

  /** Builds the initial prompt for this [FixRenderIssueAgent]. */
  private fun buildPrompt(existingPrompt: Prompt?): Prompt {
    val promptBuilder = PromptBuilderImpl(project)

    if (existingPrompt != null) {
      // Prior messages and functions come first, ahead of the new issue message.
      promptBuilder.addAll(existingPrompt)
      promptBuilder.addAllFunctions(existingPrompt.functions)
    }

    promptBuilder.userMessage() {
      // Files from all issues, with duplicates removed; this same list tags every text chunk
      // below.
      val filesUsed = issues.flatMap { issue -> issue.source.files }.distinct()
      text(INITIAL_PROMPT, filesUsed)
      text("Fix the following render issues. This is the input with the list of issues:", filesUsed)
      issues.forEachIndexed { index, issue ->
        val additionalDescription =
          if (issue.description.isNullOrBlank()) {
            ""
          } else {
            "\n${issue.description}"
          }
        // The first issue gets a "## Issue 1" heading and its summary. Its description follows on
        // a new line only if it is not blank.
        text(
          """## Issue ${index + 1}
              ${issue.summary}${additionalDescription}
            """,
          filesUsed,
        )
      }
    }
    return promptBuilder.build().also { prompt ->
      val usedAnyFiles = prompt.messages.any {
        it.chunks.any { it.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser })
      }
      // Throws IllegalStateException if context sharing is off and either a chunk carries files or
      // a context message holds a file the user did not attach. So any issue with source files
      // needs sharing enabled.
      check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
    }
  }

}
