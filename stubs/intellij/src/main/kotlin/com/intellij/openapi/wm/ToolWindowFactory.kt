// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowFactory.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

/** Fills a tool window (`<toolWindow id=".." factoryClass=".." anchor=".."/>`). */
interface ToolWindowFactory {
  fun init(toolWindow: ToolWindow) {}

  /** False leaves the tool window out for [project]. */
  suspend fun isApplicableAsync(project: Project): Boolean = true

  /** False registers the tool window as not available. */
  fun shouldBeAvailable(project: Project): Boolean = true

  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
