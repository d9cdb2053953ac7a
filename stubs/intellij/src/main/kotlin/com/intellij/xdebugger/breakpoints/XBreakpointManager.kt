// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.breakpoints.XBreakpointManager: the breakpoints the user
// has set in a project.
package com.intellij.xdebugger.breakpoints

import java.util.concurrent.CopyOnWriteArrayList

class XBreakpointManager {
  private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()

  val allBreakpoints: Array<XBreakpoint<*>>
    get() = breakpoints.toTypedArray()
}
