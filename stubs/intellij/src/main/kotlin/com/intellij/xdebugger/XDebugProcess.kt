// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XDebugProcess.
package com.intellij.xdebugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.frame.XSuspendContext

/** The engine side of a debug session: registers breakpoints, resumes, steps and stops the debuggee. */
abstract class XDebugProcess(val session: XDebugSession) {
  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()

  /** Called once the session is set up; the process starts talking to the debuggee here. */
  open fun sessionInitialized() {}

  open fun resume(context: XSuspendContext?) {}

  open fun startStepOver(context: XSuspendContext?) {}

  open fun startStepInto(context: XSuspendContext?) {}

  open fun startStepOut(context: XSuspendContext?) {}

  open fun startPausing() {}

  abstract fun stop()

  /** What the process adds to its session's Debug window. */
  open fun createTabLayouter(): com.intellij.xdebugger.ui.XDebugTabLayouter = object : com.intellij.xdebugger.ui.XDebugTabLayouter() {}

  /** Lists the stopped line's calls to step into one of them; null when the debugger cannot. */
  open fun getSmartStepIntoHandler(): com.intellij.xdebugger.stepping.XSmartStepIntoHandler<*>? = null

  /** Restarts a frame of the stopped thread; null when the debugger cannot. */
  open fun getDropFrameHandler(): com.intellij.xdebugger.frame.XDropFrameHandler? = null

  open fun doGetProcessHandler(): ProcessHandler? = null

  /** The session's console, where the debugged program's output goes. */
  open fun createConsole(): com.intellij.execution.ui.ConsoleView? = null

  /** The debuggee's process as the session's console and tab see it. */
  open val processHandler: ProcessHandler?
    get() = doGetProcessHandler()
}
