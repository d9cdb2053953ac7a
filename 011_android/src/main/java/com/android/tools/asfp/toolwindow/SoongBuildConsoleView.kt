/*
 * Provides the project-level console that shows build output as the "Build" tab of the Soong tool
 * window. createToolWindowContent builds that tab: the console fills the center, and a vertical
 * toolbar on the left holds the actions copied from the build action group plus a stop action.
 * activate looks the tab up later by its display name and selects it, so it has an effect only
 * after the content has been added to the tool window.
 */
package com.android.tools.asfp.toolwindow

import com.android.tools.asfp.soong.build.StopBuildAction
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Manages the console view for build outputs through the build tab */
@Service(Service.Level.PROJECT)
class SoongBuildConsoleView(val project: Project) : SoongConsoleView() {
  override val consoleName: String = CONSOLE_NAME
  override val console: ConsoleView =
    TextConsoleBuilderFactory.getInstance().createBuilder(project).console.also {
      // Registering the console as a child disposable releases it together with this service.
      Disposer.register(this, it)
    }

  override suspend fun activate() {
    withContext(Dispatchers.EDT) {
      // If the Soong tool window or its Build tab is absent, activation does nothing.
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Soong") ?: return@withContext
      val contents = toolWindow.contentManager
      contents.findContent(DISPLAY_NAME)?.let {
        contents.setSelectedContent(it)
        toolWindow.activate {}
      }
    }
  }

  fun createToolWindowContent(): Content {
    val toolbarActions = DefaultActionGroup()
    // The cast throws if the action id is unregistered or is not a DefaultActionGroup.
    val buildActionGroup = ActionManager.getInstance().getAction("Asfp.BuildActionGroup") as DefaultActionGroup
    toolbarActions.copyFromGroup(buildActionGroup)
    toolbarActions.addSeparator()
    toolbarActions.add(StopBuildAction())

    // Passing false makes the toolbar vertical, which matches its placement on the west side of
    // the panel.
    val actionToolbar = ActionManager.getInstance().createActionToolbar(consoleName, toolbarActions, false)
    actionToolbar.targetComponent = console.component

    val panel = JPanel(BorderLayout())
    panel.add(console.component, BorderLayout.CENTER)
    panel.add(actionToolbar.component, BorderLayout.WEST)
    return ContentFactory.getInstance().createContent(panel, DISPLAY_NAME, true)
  }

  companion object {
    const val CONSOLE_NAME = "SoongBuildConsole"
    const val DISPLAY_NAME = "Build"
    fun getInstance(project: Project) = project.service<SoongBuildConsoleView>()
  }
}
