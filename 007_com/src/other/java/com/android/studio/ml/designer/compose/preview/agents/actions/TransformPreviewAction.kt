/*
 * Runs a user's transform request for a Compose preview through an agent in the bot tool window.
 * The base class passes the project, preview context and query to performTransform, which builds a
 * TransformPreviewAgent from them. update keeps the base decision and also requires a project and
 * a chat ready for Agent mode.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.BaseTransformPreviewAction
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.designer.compose.preview.agents.TransformPreviewAgent
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class TransformPreviewAction : BaseTransformPreviewAction() {
  override fun update(e: AnActionEvent) {
    super.update(e)
    if (!e.presentation.isEnabledAndVisible) return
    val project = e.project
    e.presentation.isEnabled =
      project != null && StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun performTransform(project: Project, context: ComposePreviewActionContext, userQuery: String) {
    val transformAgent = TransformPreviewAgent(project, context, userQuery)
    val botService = BotToolWindowService.getInstance(project)
    // The run's title includes the user's query, and the preview snapshot, turned into a Blob, is
    // the only attachment.
    botService.runAgent(
      transformAgent,
      StudioGeminiBundle.message("designer.action.transform.ui.with.gemini.agent.title", userQuery),
      listOf(context.image.toBlob()),
    )
  }
}
