/*
 * Project-level service that owns the console for Soong build output and builds the "Build" tab
 * that hosts it. The console is created once, when the service is constructed, and is disposed
 * with the service. createToolWindowContent wraps the console with a vertical toolbar made of the
 * registered build actions plus a stop action. activate can only select the tab after that content
 * has been added to the "Soong" tool window under DISPLAY_NAME; if the window or tab is missing,
 * it returns without doing anything.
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

@Service(Service.Level.PROJECT)
class SoongBuildConsoleView(val project: Project) : SoongConsoleView() {

  override val consoleName: String = CONSOLE_NAME

  /**
   * Registering the console with Disposer ties its lifetime to this service.
   */
  override val console: ConsoleView = run {
    val consoleBuilder =
      TextConsoleBuilderFactory.getInstance().createBuilder(project)
    val console = consoleBuilder.console
    Disposer.register(this, console)
    console
  }

  override suspend fun activate() {
    // The tool window and content manager are Swing UI state, so all lookups and selection switch
    // to the EDT.
    withContext(Dispatchers.EDT) {
      val toolWindow =
        ToolWindowManager.getInstance(project).getToolWindow("Soong") ?: return@withContext
      val contentManager = toolWindow.contentManager
      val buildContent = contentManager.findContent(DISPLAY_NAME) ?: return@withContext
      contentManager.setSelectedContent(buildContent)
      toolWindow.activate {}
    }
  }

  fun createToolWindowContent(): Content {
    // The registered "Asfp.BuildActionGroup" is cast to DefaultActionGroup, and its actions are
    // copied in ahead of a separator and a new StopBuildAction.
    val group = DefaultActionGroup()
    (ActionManager.getInstance().getAction("Asfp.BuildActionGroup") as DefaultActionGroup)
      .let { group.copyFromGroup(it) }
    group.addSeparator()
    group.add(StopBuildAction())
    // Passing false makes the toolbar vertical, which is why it is placed on the WEST edge.
    val actionToolbar = ActionManager.getInstance().createActionToolbar(consoleName, group, false)
    // Setting the target component gives the toolbar actions their data context from the console.
    actionToolbar.setTargetComponent(console.component)
    val contentPanel = JPanel(BorderLayout())
    contentPanel.add(console.component, BorderLayout.CENTER)
    contentPanel.add(actionToolbar.component, BorderLayout.WEST)
    // DISPLAY_NAME must match the name activate looks up with findContent.
    return ContentFactory.getInstance().createContent(contentPanel, DISPLAY_NAME, true)
  }

  companion object {
    const val CONSOLE_NAME = "SoongBuildConsole"
    const val DISPLAY_NAME = "Build"

    fun getInstance(project: Project): SoongBuildConsoleView = project.service()
  }
}
