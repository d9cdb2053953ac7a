/*
 * The action keeps the project it was built with and opens the settings dialog on the
 * StudioBotConfigurable page.
 */
package com.android.studio.ml.action

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.StudioBotConfigurable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/** Opens the assistant's settings page. */
class ConfigureStudioBotAction(private val project: Project) :
  AnAction(SmlBundle.message("sml.completion.statusBarWidget.configureAction.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    // Passing the configurable's class picks that page; the event's own project is never
    // consulted.
    ShowSettingsUtil.getInstance().showSettingsDialog(project, StudioBotConfigurable::class.java)
  }
}
