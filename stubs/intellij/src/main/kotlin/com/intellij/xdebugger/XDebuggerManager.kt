// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XDebuggerManager: a project's debugger state (its
// breakpoints).
package com.intellij.xdebugger

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpointManager

@Service(Service.Level.PROJECT)
class XDebuggerManager(val project: Project) {
  val breakpointManager: XBreakpointManager = XBreakpointManager()

  companion object {
    @JvmStatic fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
  }
}
