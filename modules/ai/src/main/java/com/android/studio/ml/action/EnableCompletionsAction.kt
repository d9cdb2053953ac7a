/*
 * Both update and actionPerformed read the application-wide StudioBotAppSettings service, so the
 * toggle applies to all projects, while context sharing is checked only for the project given at
 * construction. The label is recomputed on each update to name the opposite of the current state.
 */
package com.android.studio.ml.action

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Turns inline code completion on when it is off, and off when it is on (it needs context sharing in [project]). */
class EnableCompletionsAction(private val project: Project) : AnAction() {
  /**
   * update only reads settings, so it can run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val settings = service<StudioBotAppSettings>()
    e.presentation.text = SmlBundle.message(
      if (settings.isCodeCompletionEnabled) "sml.completion.statusBarWidget.disableAction.text" else "sml.completion.statusBarWidget.enableAction.text"
    )
    e.presentation.isEnabled = settings.isContextSharingEnabled(project)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val settings = service<StudioBotAppSettings>()
    // Performing the action flips the stored flag; the next update renames the action accordingly.
    settings.isCodeCompletionEnabled = !settings.isCodeCompletionEnabled
  }
}
