package com.android.tools.asfp.toolwindow

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

/** Factory that creates the Soong sync and build console contents of the tool window. */
class SoongToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val contentManager = toolWindow.contentManager
    // The sync content is added first, so it is the first tab.
    contentManager.addContent(SoongSyncContent.getInstance(project).createContent())
    contentManager.addContent(SoongBuildConsoleView.getInstance(project).createToolWindowContent())
  }

  /**
   * Available in every project.
   */
  override suspend fun isApplicableAsync(project: Project): Boolean = true

  companion object {
    /**
     * The balloon notifications use this ID to target the tool window.
     */
    const val ID = "Soong"
  }
}
