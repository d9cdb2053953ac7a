// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ex.ToolWindowManagerEx: hides a project's tool window
// by its id.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

class ToolWindowManagerEx private constructor(private val manager: ToolWindowManager) {
  fun hideToolWindow(id: String, @Suppress("UNUSED_PARAMETER") hideSide: Boolean) {
    manager.getToolWindow(id)?.hide()
  }

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): ToolWindowManagerEx = ToolWindowManagerEx(ToolWindowManager.getInstance(project))
  }
}
