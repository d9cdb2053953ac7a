// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XDebuggerManager: a project's debugger state (its
// breakpoints).
package com.intellij.xdebugger

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpointManager

@Service(Service.Level.PROJECT)
class XDebuggerManager(val project: Project) {
  val breakpointManager: XBreakpointManager = XBreakpointManager(project)

  /**
   * Sessions are kept from their start until they stop; unlike the platform's manager, this stub
   * keeps no current session and has no getCurrentSession.
   */
  private val sessions = java.util.concurrent.CopyOnWriteArrayList<XDebugSession>()

  /** The sessions running in the project. */
  val debugSessions: Array<XDebugSession>
    get() = sessions.toTypedArray()

  fun newSessionBuilder(starter: XDebugProcessStarter): XDebugSessionBuilder = XDebugSessionBuilder(project, starter)

  internal fun start(name: String, starter: XDebugProcessStarter, showTab: Boolean): XDebugSession {
    val session = XDebugSessionImpl(project, name) { sessions -= it }
    val process = starter.start(session)
    sessions += session
    session.init(process)
    val descriptor = com.intellij.execution.ui.RunContentDescriptor(null, process.processHandler,
      if (showTab) com.intellij.xdebugger.impl.ui.XDebugSessionTab(session).component else null, name)
    session.runContentDescriptor = descriptor
    if (showTab) {
      com.intellij.execution.ui.RunContentManager.getInstance(project).showRunContent(
        com.intellij.execution.executors.DefaultDebugExecutor.getDebugExecutorInstance(), descriptor)
    }
    return session
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
  }
}
