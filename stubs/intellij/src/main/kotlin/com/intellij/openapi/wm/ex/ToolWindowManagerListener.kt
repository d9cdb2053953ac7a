// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ex.ToolWindowManagerListener: told when tool windows
// are registered and shown.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}

  fun toolWindowsRegistered(ids: List<String>, toolWindowManager: com.intellij.openapi.wm.ToolWindowManager) {}

  companion object {
    @JvmField val TOPIC: com.intellij.util.messages.Topic<ToolWindowManagerListener> =
      com.intellij.util.messages.Topic("tool windows", ToolWindowManagerListener::class.java)
  }
}
