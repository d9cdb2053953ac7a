/*
 * Creates one text console per sync tab, named by the caller, and ties its disposal to the
 * project's sync content.
 */
package com.android.tools.asfp.toolwindow

import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/** Manages the console view for synchronization outputs in each sync tab. */
class SoongSyncConsoleView(
    project: Project,
    override val consoleName: String) : SoongConsoleView() {
  /**
   * This runs before the console initializer below. As a result, this object is already a child of
   * the sync content when the console registers beneath it.
   */
  init {
    Disposer.register(SoongSyncContent.getInstance(project), this)
  }

  override val console: ConsoleView =
      TextConsoleBuilderFactory.getInstance().createBuilder(project).console.also {
        Disposer.register(this, it)
      }

  companion object {
    fun create(project: Project, consoleName: String) = SoongSyncConsoleView(project, consoleName)
  }
}
