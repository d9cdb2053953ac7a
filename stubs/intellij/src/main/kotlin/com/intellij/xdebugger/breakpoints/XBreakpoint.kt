// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.breakpoints.XBreakpoint.
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.XExpression

/** A breakpoint: enabled or not, with an optional condition. */
interface XBreakpoint<P> {
  val isEnabled: Boolean

  val conditionExpression: XExpression?
}
