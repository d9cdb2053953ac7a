// Stand-in for the IntelliJ Platform's Run tool window (ToolWindowId.RUN): empty until the code adds its tabs (e.g. a
// before-launch task's console).
package com.intellij.execution.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

class RunToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}
}
