// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ex.ToolWindowManagerEx: the project's tool window
// manager, with hiding a tool window by id.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

class ToolWindowManagerEx private constructor(private val manager: ToolWindowManager) {
  /** Hides the tool window [id], if it is registered. */
  fun hideToolWindow(id: String, focusEditor: Boolean) {
    manager.getToolWindow(id)?.hide()
  }

  companion object {
    @JvmStatic fun getInstanceEx(project: Project) = ToolWindowManagerEx(ToolWindowManager.getInstance(project))
  }
}
