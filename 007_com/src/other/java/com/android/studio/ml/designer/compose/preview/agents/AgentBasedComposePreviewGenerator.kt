/*
 * Connects a preview generator to the agent chat. Generation is only offered when the chat can
 * accept an agent query. Generating builds a `GenerateComposePreviewAgent` for the current file
 * and queues it on the bot tool window with a progress label.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.ComposePreviewGenerator
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * Preview generator that is using [GenerateComposePreviewAgent]
 */
class AgentBasedComposePreviewGenerator: ComposePreviewGenerator {

  override fun canGeneratePreviews(project: Project): Boolean {
    // Availability follows whether the project's chat is ready for a query in `Agent` mode.
    return StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun generatePreviews(
    dataContext: DataContext,
    composableFunctions: suspend () -> List<KtNamedFunction>
  ) {
    // If the context has no project or no file, this returns without doing anything or reporting
    // an error.
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val virtualFile = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // The composable list is passed as an unevaluated suspend lambda, so it is not computed here.
    val agent = GenerateComposePreviewAgent(virtualFile, composableFunctions)
    // The agent is started later on the UI thread, so this method returns before the run begins.
    ApplicationManager.getApplication().invokeLater {
      BotToolWindowService.getInstance(project).runAgent(
        agent,
        StudioGeminiBundle.message("designer.ml.actions.progress.indicator.generating.previews"))
    }
  }
}
