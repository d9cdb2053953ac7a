// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.breakpoints.XBreakpointHandler.
package com.intellij.xdebugger.breakpoints

/** Tells a debug process about the breakpoints of its kind as they are added and removed. */
abstract class XBreakpointHandler<B : XBreakpoint<*>>(val breakpointTypeClass: Class<*>) {
  abstract fun registerBreakpoint(breakpoint: B)

  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}
