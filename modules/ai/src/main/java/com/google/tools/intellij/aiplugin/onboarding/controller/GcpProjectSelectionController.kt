package com.google.tools.intellij.aiplugin.onboarding.controller

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * The onboarding pages' choice of the Google Cloud project: [selectedProjectName] is the signed-in user's project in
 * the settings, and [onSelectProject] asks for another ([SelectGcpProjectAction]).
 */
class GcpProjectSelectionController(private val project: Project, val referToLicenseStatementInTos: Boolean) {
  val selectedProjectName: StateFlow<String?> = AiPluginSettingsProvider.getInstance().caicProjectSettingState

  fun onSelectProject() {
    val action = SelectGcpProjectAction(SmlIjBundle.message("aipligin.onboarding.common.selectProjectButton.text")) {}
    val dataContext = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()
    action.actionPerformed(AnActionEvent.createFromDataContext("GcpProjectSelection", null, dataContext))
  }
}
