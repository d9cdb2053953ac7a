package com.android.studio.ml.npa

import com.android.studio.ml.bot.BotToolWindowService
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

open class RunNewProjectAgentAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // Without an open project there is no tool window to run in.
    val project = e.project ?: return

    // 1. Ask the user what application they want
    val userRequest =
      Messages.showInputDialog(
        project,
        "What app would you like to create?",
        "New Project with Gemini",
        Messages.getQuestionIcon(),
      )

    // The dialog returns null on cancel; blank input is also treated as cancel.
    if (userRequest.isNullOrBlank()) return

    // 2. Initialize and Run the specialized Agent
    val agent = createAgent(project, userRequest)

    // invokeLater defers the run until after this action returns.
    ApplicationManager.getApplication().invokeLater {
      BotToolWindowService.getInstance(project).runAgent(agent, userRequest)
    }
  }

  /** The agent that builds the app the user asked for. */
  protected open fun createAgent(project: Project, userRequest: String): Agent = NewProjectAgent(userRequest)
}
