/*
 * A sync console that is not a service; each instance is built through create with a caller-chosen
 * name. Its init makes it a Disposer child of the project's SoongSyncContent and makes its own
 * ConsoleView a child of itself, so disposing that content tears down both.
 */
package com.android.tools.asfp.toolwindow

import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

class SoongSyncConsoleView(
  project: Project,
  override val consoleName: String
) : SoongConsoleView() {

  override val console: ConsoleView

  companion object {
    fun create(project: Project, consoleName: String): SoongSyncConsoleView {
      return SoongSyncConsoleView(project, consoleName)
    }
  }

  init {
    Disposer.register(SoongSyncContent.getInstance(project), this)

    val consoleBuilderFactory = TextConsoleBuilderFactory.getInstance()
    val consoleBuilder = consoleBuilderFactory.createBuilder(project)
    console = consoleBuilder.console

    Disposer.register(this, console)
  }
}
