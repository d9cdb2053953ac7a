/*
 * Supplies the Soong tool window and fills it with the project's shared SoongConsoleView. The
 * window is offered only when AsfpProjectManager reports an ASFP project. DumbAware allows it to
 * be created during indexing.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

class SoongSyncToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    SoongConsoleView.getInstance(project).createToolWindowContent(toolWindow)
  }

  /**
   * Runs before the window is shown, so non-ASFP projects never get it.
   */
  override suspend fun isApplicableAsync(project: Project): Boolean {
    return AsfpProjectManager.getInstance(project).isAsfpProject()
  }

  companion object {
    const val ID: String = "Soong"
  }
}
