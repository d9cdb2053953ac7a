/*
 * Lets the user describe a change to a Compose preview in a popup balloon, then runs a
 * TransformPreviewAgent on that request in the bot tool window. update enables the action only
 * when three things hold: the base action left it enabled and visible, a project exists, and the
 * chat accepts agent-mode queries. performAiAction requires a project, stops if preview attaching
 * is not allowed, resolves the preview context and shows the balloon. Nothing runs until the user
 * sends text. The sent text, the context and the project's tools then form the agent, and the
 * rendered preview image is attached to the run.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.agents.TransformPreviewAgent
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.tools.idea.studiobot.StudioBot
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import icons.SmlIcons

class TransformPreviewAction : BaseComposePreviewAction(
  StudioGeminiBundle.message("designer.action.transform.ui.with.gemini"),
  null,
  SmlIcons.Logo
) {
  override fun update(e: AnActionEvent) {
    super.update(e)
    if (!e.presentation.isEnabledAndVisible) {
      return
    }
    val project = e.project
    e.presentation.isEnabled = project != null && StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project
    // A missing project throws IllegalStateException with this message instead of returning
    // quietly.
    checkNotNull(project) { "Project is null." }

    if (!checkIfPreviewAttachingAllowed(project)) {
      logger.info("Preview attachment is not allowed")
      return
    }
    // getOrThrow rethrows a failed lookup, so no balloon appears when the preview context is
    // unavailable.
    val context = getComposePreviewActionContext(e).getOrThrow()
    val dataContext = e.dataContext
    // The project and context are captured here and used only when the user sends a query from the
    // balloon.
    showTransformBalloon(dataContext) { userQuery ->
      performTransform(project, context, userQuery)
    }
  }

  private fun performTransform(project: Project, context: ComposePreviewActionContext, userQuery: String) {
    val transformAgent = TransformPreviewAgent(project, context, userQuery, ToolsProvider.getTools(project))

    val service = BotToolWindowService.getInstance(project)
    // The message title embeds the user's query, and the preview render, converted to a Blob, is
    // the only image attached.
    service.runAgent(
      transformAgent,
      StudioGeminiBundle.message("designer.action.transform.ui.with.gemini.agent.title", userQuery),
      listOf(context.image.toBlob())
    )
  }

  private fun showTransformBalloon(dataContext: DataContext, onSend: (String) -> Unit) {
    // The balloon has no close button; the registered callback passes the entered text straight to
    // onSend.
    ContextualEditorBalloon.contextualEditorBalloon(showCloseButton = false) {
      register(
        prompt = StudioGeminiBundle.message("designer.circle.to.fix.balloon.title"),
        promptIcon = SmlIcons.AskStudioBot,
        placeholder = StudioGeminiBundle.message("designer.circle.to.fix.balloon.placeholder"),
        isShortcutsEnabled = true,
      ) { userQuery ->
        onSend(userQuery)
      }
    }.show(dataContext)
  }

  private val logger = Logger.getInstance(TransformPreviewAction::class.java)
}
