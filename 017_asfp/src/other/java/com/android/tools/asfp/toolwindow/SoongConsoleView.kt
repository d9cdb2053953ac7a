/*
 * Provides a project-level service that owns a single console shared by the tool window and by
 * callers that print messages or attach processes. The console is built when the service is built
 * and is disposed together with it.
 */
package com.android.tools.asfp.toolwindow

import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.ContentFactory

@Service(Service.Level.PROJECT)
class SoongConsoleView(private val project: Project): Disposable {
  /**
   * Registering the console as a child of this service means it is freed when the service is
   * disposed.
   */
  private val consoleView: ConsoleView = run {
    val builder = TextConsoleBuilderFactory.getInstance().createBuilder(project)
    val consoleView = builder.console
    Disposer.register(this, consoleView)
    consoleView
  }

  fun createToolWindowContent(toolWindow: ToolWindow) {
    val contentFactory = ContentFactory.getInstance()
    // Each call adds another "Sync" tab that wraps the same console component.
    val content = contentFactory.createContent(consoleView.component, "Sync", true)
    toolWindow.contentManager.addContent(content)
  }

  fun attachToProcess(processHandler: ProcessHandler) {
    consoleView.attachToProcess(processHandler)
  }

  fun clear() {
    consoleView.clear()
  }

  fun print(text: String) {
    // Appends a newline so each call writes one line. The content type sets normal versus error
    // styling.
    consoleView.print(text + "\n", ConsoleViewContentType.NORMAL_OUTPUT)
  }

  fun printErr(text: String) {
    consoleView.print(text + "\n", ConsoleViewContentType.ERROR_OUTPUT)
  }

  /**
   * There is nothing to release here, because the console is freed through its Disposer
   * registration.
   */
  override fun dispose() {
    // nop
  }

  companion object {
    /**
     * Returns the single instance held in this project's service container.
     */
    fun getInstance(project: Project): SoongConsoleView = project.service()
  }
}
