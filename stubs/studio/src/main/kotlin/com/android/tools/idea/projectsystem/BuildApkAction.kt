// Stand-in for the IDE's Build > Build APK action: hands the build to the token of the project's project system.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class BuildApkAction : AnAction("Build APK") {
  override fun update(e: AnActionEvent) {
    val project = e.project
    e.presentation.isEnabled = project != null && token(project.getProjectSystem())?.isAppModulePresent(project) == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    token(project.getProjectSystem())?.buildApk(project)
  }

  private fun token(projectSystem: AndroidProjectSystem) =
    BuildApkActionToken.EP_NAME.extensionList.firstOrNull { it.isApplicable(projectSystem) }
}
