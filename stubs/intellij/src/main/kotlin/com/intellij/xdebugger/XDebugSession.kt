// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XDebugSession.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.frame.XSuspendContext

/** A running debug session as its debug process sees it: told where the program stopped and when it resumed. */
interface XDebugSession {
  val project: Project

  val sessionName: String

  val isStopped: Boolean

  /** The process the session debugs; null until its starter made it. */
  val debugProcess: XDebugProcess?
    get() = null

  /** The console of the session's Debug tab. */
  val consoleView: com.intellij.execution.ui.ConsoleView?
    get() = debugProcess?.createConsole()

  /** The session's Debug tab content, once shown. */
  val runContentDescriptor: com.intellij.execution.ui.RunContentDescriptor?
    get() = null

  /** The program stopped at the position of [suspendContext]'s active frame. */
  fun positionReached(suspendContext: XSuspendContext)

  fun sessionResumed()

  fun stop()

  /** Tells [listener] when the program stops or resumes, and when the session ends. */
  fun addSessionListener(listener: XDebugSessionListener) {}

  /** Where the program stopped; null while it runs. */
  val suspendContext: com.intellij.xdebugger.frame.XSuspendContext?
    get() = null

  val isPaused: Boolean
    get() = suspendContext != null

  val isSuspended: Boolean
    get() = isPaused

  /** The active thread's innermost frame while stopped. */
  val currentStackFrame: com.intellij.xdebugger.frame.XStackFrame?
    get() = suspendContext?.activeExecutionStack?.topFrame

  val currentPosition: XSourcePosition?
    get() = currentStackFrame?.sourcePosition

  fun stepOver(ignoreBreakpoints: Boolean) {
    debugProcess?.startStepOver(suspendContext)
  }

  fun stepInto() {
    debugProcess?.startStepInto(suspendContext)
  }

  fun stepOut() {
    debugProcess?.startStepOut(suspendContext)
  }

  fun resume() {
    debugProcess?.resume(suspendContext)
  }

  fun pause() {
    debugProcess?.startPausing()
  }
}
