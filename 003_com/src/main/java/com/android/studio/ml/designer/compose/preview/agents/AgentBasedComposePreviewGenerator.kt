/*
 * Turns a preview request for one or more composables into a Gemini agent run. generatePreviews
 * reads the project and file from the data context and builds a GenerateComposePreviewAgent with
 * the project's tools. It picks singular or plural chat text and session title, then hands the
 * agent and a user prompt to the bot tool window on the UI thread. canGeneratePreviews reports
 * whether the chat accepts agent-mode queries.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.ComposePreviewGenerator
import com.android.studio.ml.designer.compose.preview.TargetComposable
import com.android.tools.idea.studiobot.StudioBot
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

private val logger = Logger.getInstance(AgentBasedComposePreviewGenerator::class.java)

/** An implementation of [ComposePreviewGenerator] that uses a Gemini agent to generate previews */
class AgentBasedComposePreviewGenerator : ComposePreviewGenerator {

  // generatePreviews does not repeat this readiness check, so it only helps when callers ask
  // first.
  override fun canGeneratePreviews(project: Project): Boolean {
    return StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun generatePreviews(
    dataContext: DataContext,
    targetComposables: List<TargetComposable>,
  ) {
    // Without a project or a virtual file in the context there is nothing to run against, so the
    // call returns silently and no agent starts.
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val sourceFile = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // Example: targets Foo and Bar give [Foo, Bar], which the chat shows as "Foo, Bar" and the
    // user prompt receives as a list.
    val composableFunctionNames = targetComposables.map { it.composableName }

    val agent = GenerateComposePreviewAgent(ToolsProvider.getTools(project))

    val displayText =
      if (targetComposables.size == 1) {
        StudioGeminiBundle.message(
          "designer.ml.preview.generation.agent.generate.preview.for",
          composableFunctionNames.first(),
        )
      } else {
        logger.warn(
          "Attempting to generate ${targetComposables.size} previews, expected to only generate 1."
        )
        StudioGeminiBundle.message(
          "designer.ml.preview.generation.agent.generate.previews.for",
          composableFunctionNames.joinToString(", "),
        )
      }

    val sessionTopic =
      if (targetComposables.size == 1)
        StudioGeminiBundle.message(
          "designer.ml.actions.progress.indicator.generating.preview.title"
        )
      else
        StudioGeminiBundle.message(
          "designer.ml.actions.progress.indicator.generating.previews.title"
        )

    // The tool window call is deferred with invokeLater onto the event dispatch thread, so this
    // method returns before the agent starts, and the user prompt is built inside that later
    // callback.
    ApplicationManager.getApplication().invokeLater {
      BotToolWindowService.getInstance(project)
        .runAgentOnPinnedSession(
          agent = agent,
          displayText = displayText,
          sessionTopic = sessionTopic,
          initialPrompt =
            GenerateComposePreviewAgent.createUserPrompt(
              project,
              sourceFile,
              composableFunctionNames,
            ),
        )
    }
  }
}
