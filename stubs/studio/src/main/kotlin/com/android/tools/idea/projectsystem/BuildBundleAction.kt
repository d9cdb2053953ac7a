// Stand-in for the IDE's Build > Build Bundle(s) and Build Signed Bundle actions: hand the build to the token of the
// project's project system.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class BuildBundleAction(private val signed: Boolean) : AnAction(if (signed) "Build Signed Bundle" else "Build Bundle(s)") {
  constructor() : this(false)

  class Signed : AnAction("Build Signed Bundle") {
    private val delegate = BuildBundleAction(true)

    override fun update(e: AnActionEvent) = delegate.update(e)

    override fun actionPerformed(e: AnActionEvent) = delegate.actionPerformed(e)
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    e.presentation.isEnabled = project != null && token(project.getProjectSystem())?.isAppModulePresent(project) == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val token = token(project.getProjectSystem()) ?: return
    if (signed) token.buildSignedBundle(project) else token.buildBundle(project)
  }

  private fun token(projectSystem: AndroidProjectSystem) =
    BuildBundleActionToken.EP_NAME.extensionList.firstOrNull { it.isApplicable(projectSystem) }
}
