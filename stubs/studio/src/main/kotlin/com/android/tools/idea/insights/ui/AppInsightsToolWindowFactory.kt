// Stand-in for the IDE's "App Quality Insights" tool window: one tab for each applicable
// com.android.tools.idea.insights.ui.appInsightsTabProvider extension, filled by the provider.
package com.android.tools.idea.insights.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.flow.MutableStateFlow

class AppInsightsToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    for (provider in app.extensionArea.getExtensions(EP_NAME).filterIsInstance<AppInsightsTabProvider>()) {
      if (!provider.isApplicable()) continue
      val panel = AppInsightsTabPanel()
      val content = ContentFactory.getInstance().createContent(panel, provider.insightsProvider.displayName, false)
      toolWindow.contentManager.addContent(content)
      Disposer.register(project, panel)
      // Every tab here gets an activeTabFlow fixed at true, unlike the IDE, where the flow follows
      // which tab is selected.
      provider.populateTab(project, panel, MutableStateFlow(true))
    }
  }

  companion object {
    const val EP_NAME = "com.android.tools.idea.insights.ui.appInsightsTabProvider"
  }
}
