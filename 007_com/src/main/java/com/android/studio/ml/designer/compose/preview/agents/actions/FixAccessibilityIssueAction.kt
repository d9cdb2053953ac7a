/*
 * Sends a fixed list of visual lint issues to an agent that attempts accessibility fixes. The
 * issues are captured at construction, so each instance serves one set of issues. performAiAction
 * builds the agent and a bulleted issue summary at once, then starts the agent later on the UI
 * thread through invokeLater. As a CustomComponentAction it appears as a FixWithGeminiButton,
 * whose enabled and visible state follows the presentation.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.AnAiAction
import com.android.studio.ml.designer.compose.preview.agents.FixAccessibilityIssuesAgent
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.application.ApplicationManager
import icons.SmlIcons
import javax.swing.JComponent

class FixAccessibilityIssueAction(private val visualLintIssues: List<VisualLintRenderIssue>) :
  AnAiAction(StudioGeminiBundle.message("designer.action.fix.accessibility.title"), null, SmlIcons.Logo),
  CustomComponentAction {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /**
   * The base class's virtual file requirement is turned off, because the input is the issue list
   * given at construction.
   */
  override fun isVirtualFileRequired(): Boolean = false

  override fun update(e: AnActionEvent) {
    super.update(e)
    // A hidden or disabled state from the base update is kept as is.
    if (!e.presentation.isEnabledAndVisible) return
    val project = e.project
    e.presentation.isEnabled =
      project != null && StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun performAiAction(e: AnActionEvent) {
    // Unlike in the image action, a missing project just ends the action quietly.
    val project = e.project ?: return
    val agent = FixAccessibilityIssuesAgent(project, visualLintIssues)
    // Example: two issues with summaries A and B give "\t- A\n\t- B", which is placed into the
    // message template.
    val issues = visualLintIssues.joinToString(separator = "\n") { "\t- ${it.summary}" }
    // The agent and message text are built on the calling thread; only runAgent is deferred to the
    // UI thread.
    ApplicationManager.getApplication().invokeLater {
      val bot = BotToolWindowService.getInstance(project)
      bot.runAgent(
        agent,
        StudioGeminiBundle.message("designer.action.fix.accessibility.agent.text", issues),
      )
    }
  }

  /**
   * The new button is synced with the presentation once right away, so it starts with the correct
   * enabled and visible state.
   */
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val button: JComponent = FixWithGeminiButton(presentation, this)
    updateCustomComponent(button, presentation)
    return button
  }

  override fun updateCustomComponent(component: JComponent, presentation: Presentation) {
    // Components of any other type are left unchanged.
    if (component !is FixWithGeminiButton) return
    component.updateComponent(presentation)
  }
}
