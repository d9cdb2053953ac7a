// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.impl.XDebugSessionImpl (kept in this package): a
// started session; it registers the project's breakpoints with its process and keeps where the program last stopped.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.frame.XSuspendContext

class XDebugSessionImpl internal constructor(
  override val project: Project,
  override val sessionName: String,
  private val onStop: (XDebugSessionImpl) -> Unit,
) : XDebugSession {
  @Volatile override var debugProcess: XDebugProcess? = null
    internal set

  @Volatile override var runContentDescriptor: com.intellij.execution.ui.RunContentDescriptor? = null
    internal set

  @Volatile override var isStopped: Boolean = false
    private set

  /** Where the program last stopped, until it resumes. */
  @Volatile override var suspendContext: XSuspendContext? = null
    private set

  /** Told when the program stops, resumes or the session ends (e.g. by the session's Debug tab). */
  internal val changeListeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

  private val sessionListeners = java.util.concurrent.CopyOnWriteArrayList<XDebugSessionListener>()

  override fun addSessionListener(listener: XDebugSessionListener) {
    sessionListeners += listener
  }

  /** Registers [breakpoint], set while the session runs, with the process. */
  fun registerBreakpoint(breakpoint: XBreakpoint<*>) {
    for (handler in debugProcess?.getBreakpointHandlers().orEmpty()) {
      @Suppress("UNCHECKED_CAST")
      handler as XBreakpointHandler<XBreakpoint<*>>
      if (handler.breakpointTypeClass.isInstance(breakpoint)) handler.registerBreakpoint(breakpoint)
    }
  }

  /** Unregisters [breakpoint], removed while the session runs, from the process. */
  fun unregisterBreakpoint(breakpoint: XBreakpoint<*>) {
    for (handler in debugProcess?.getBreakpointHandlers().orEmpty()) {
      @Suppress("UNCHECKED_CAST")
      handler as XBreakpointHandler<XBreakpoint<*>>
      if (handler.breakpointTypeClass.isInstance(breakpoint)) handler.unregisterBreakpoint(breakpoint, false)
    }
  }

  internal fun init(process: XDebugProcess) {
    debugProcess = process
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints
    for (handler in process.getBreakpointHandlers()) {
      @Suppress("UNCHECKED_CAST")
      handler as XBreakpointHandler<XBreakpoint<*>>
      breakpoints.filter { handler.breakpointTypeClass.isInstance(it) }.forEach { handler.registerBreakpoint(it) }
    }
    process.sessionInitialized()
    process.processHandler?.startNotify()
  }

  override fun positionReached(suspendContext: XSuspendContext) {
    this.suspendContext = suspendContext
    changeListeners.forEach { it() }
    sessionListeners.forEach { it.sessionPaused() }
  }

  override fun sessionResumed() {
    suspendContext = null
    changeListeners.forEach { it() }
    sessionListeners.forEach { it.sessionResumed() }
  }

  override fun stop() {
    if (isStopped) return
    isStopped = true
    debugProcess?.stop()
    debugProcess?.processHandler?.destroyProcess()
    onStop(this)
    changeListeners.forEach { it() }
    sessionListeners.forEach { it.sessionStopped() }
  }
}
