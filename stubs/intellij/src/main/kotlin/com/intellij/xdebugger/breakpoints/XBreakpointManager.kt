// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.breakpoints.XBreakpointManager: the breakpoints the user
// has set in a project.
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl
import java.util.concurrent.CopyOnWriteArrayList

class XBreakpointManager(private val project: com.intellij.openapi.project.Project? = null) {
  private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()

  val allBreakpoints: Array<XBreakpoint<*>>
    get() = breakpoints.toTypedArray()

  /** Adds a line breakpoint on the 0-based [line] of the file at [fileUrl]. */
  fun addLineBreakpoint(fileUrl: String, line: Int): XLineBreakpointImpl = XLineBreakpointImpl(fileUrl, line).also { breakpoints += it }

  /** Removes [breakpoint], from the project's running debug sessions too. */
  fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
    breakpoints -= breakpoint
    val sessions = project?.let { com.intellij.xdebugger.XDebuggerManager.getInstance(it).debugSessions }.orEmpty()
    sessions.filterIsInstance<com.intellij.xdebugger.XDebugSessionImpl>().filter { !it.isStopped }.forEach { it.unregisterBreakpoint(breakpoint) }
  }

  /** The line breakpoint on [line] of the file at [fileUrl], if one is set. */
  fun findLineBreakpoint(fileUrl: String, line: Int): XLineBreakpoint<*>? =
    breakpoints.filterIsInstance<XLineBreakpoint<*>>().firstOrNull { it.fileUrl == fileUrl && it.line == line }
}
