/*
 * Generates Compose previews by passing an agent to the bot tool window. Previews are offered only
 * while the chat can accept an agent-mode query. Generation takes the project and file from the
 * data context, builds the agent with tools from ToolsProvider.getTools, and starts it through
 * invokeLater.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.ComposePreviewGenerator
import com.android.tools.idea.studiobot.StudioBot
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.psi.KtNamedFunction

@Suppress("UnstableApiUsage")
class AgentBasedComposePreviewGenerator : ComposePreviewGenerator {

  override fun canGeneratePreviews(project: Project): Boolean {
    return StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun generatePreviews(
    dataContext: DataContext,
    composableFunctions: suspend () -> List<KtNamedFunction?>,
  ) {
    // If the context has no project or virtual file, nothing is generated and no error is shown.
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val file = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return

    // The composableFunctions supplier is passed on without being called here.
    val agent =
      GenerateComposePreviewAgent(file, composableFunctions, ToolsProvider.getTools(project))

    // Run the agent.
    ApplicationManager.getApplication().invokeLater {
      BotToolWindowService.getInstance(project)
        .runAgent(
          agent,
          StudioGeminiBundle.message("designer.ml.actions.progress.indicator.generating.previews")
        )
    }
  }
}
