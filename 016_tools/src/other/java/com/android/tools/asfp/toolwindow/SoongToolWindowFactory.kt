/*
 * Fills the Soong tool window by adding the sync content first and then the build console tab.
 * Being DumbAware lets the window open while indexing is running.
 */
package com.android.tools.asfp.toolwindow

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

class SoongToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        toolWindow.contentManager.run {
            addContent(SoongSyncContent.getInstance(project).createContent())
            addContent(SoongBuildConsoleView.getInstance(project).createToolWindowContent())
        }
    }

    /**
     * Always true, so the tool window is offered in every project.
     */
    override suspend fun isApplicableAsync(project: Project): Boolean = true

    companion object {
        const val ID = "Soong"
    }
}
