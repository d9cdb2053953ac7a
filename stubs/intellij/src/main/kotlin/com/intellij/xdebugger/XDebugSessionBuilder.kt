// Stand-in for the IntelliJ Platform's debug session builder (XDebuggerManager.newSessionBuilder): names the session,
// says whether it gets a Debug tab, and starts it.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project

class XDebugSessionBuilder internal constructor(private val project: Project, private val starter: XDebugProcessStarter) {
  private var name = "Debug"
  private var showTab = true

  fun sessionName(name: String): XDebugSessionBuilder = apply { this.name = name }

  fun showTab(show: Boolean): XDebugSessionBuilder = apply { showTab = show }

  fun startSession(): XDebugSessionStartedResult =
    XDebugSessionStartedResult(XDebuggerManager.getInstance(project).start(name, starter, showTab))
}
