/*
 * Offers a custom-button action that hands the visual lint issues given at construction to a
 * VisualLintIssuesAgent run in the bot tool window. update enables the action only when three
 * things hold: the base action left it enabled and visible, a project exists, and the chat accepts
 * agent-mode queries. performAiAction builds the agent's tools from the project's base set and
 * adds a VisualLintServiceTool when a preview context can be resolved from the event. It then
 * writes the issue summaries into the prompt and starts the run in a later UI task.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.VisualLintIssuesAgent
import com.android.studio.ml.designer.compose.preview.agents.tools.VisualLintServiceTool
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import icons.SmlIcons
import javax.swing.JComponent

/**
 * Based on the issues rendered in the panel, fix the Compose preview using an agent.
 */
class FixVisualLintIssuesAction(private val visualLintIssues: List<VisualLintRenderIssue> = emptyList()) : BaseComposePreviewAction(
  StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.title"),
  null,
  SmlIcons.Logo
),
                                                                                                           CustomComponentAction {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun isVirtualFileRequired(): Boolean = false

  override fun update(e: AnActionEvent) {
    super.update(e)

    // A hidden or disabled state set by the base update is left as is; only an enabled action is
    // checked for chat readiness.
    if (!e.presentation.isEnabledAndVisible) return

    val project = e.project
    e.presentation.isEnabled = project != null && StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: return

    val baseTools = ToolsProvider.getTools(project)
    // A failed context lookup gives null here instead of throwing, so the action still runs, just
    // without the lint tool.
    val context = getComposePreviewActionContext(e).getOrNull()
    val visualLintServiceTool = context?.let { VisualLintServiceTool(it) }
    // listOfNotNull drops a null tool, so with no context the list equals the base tools;
    // otherwise the lint tool is appended last.
    val tools = baseTools + listOfNotNull(visualLintServiceTool)

    val agent = VisualLintIssuesAgent(project, visualLintIssues, tools)
    // For example, two issues summarised "X" and "Y" become "\t- X\n\t- Y".
    val summaryIssues = visualLintIssues.joinToString("\n") { "\t- ${it.summary}" }
    // The run is queued on the event dispatch thread, so performAiAction returns before the agent
    // starts.
    ApplicationManager.getApplication().invokeLater {
      val service = BotToolWindowService.getInstance(project)
      service.runAgent(
        agent,
        StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.text", summaryIssues)
      )
    }
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    return FixWithAIButton(presentation, this).apply {
      updateComponent(presentation)
    }
  }


  override fun updateCustomComponent(component: JComponent, presentation: Presentation) {
    (component as? FixWithAIButton)?.apply {
      updateComponent(presentation)
    }
  }
}
