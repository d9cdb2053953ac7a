// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl: a line breakpoint
// the user set (see XBreakpointManager.addLineBreakpoint), enabled, without a condition.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.breakpoints.XLineBreakpoint

class XLineBreakpointImpl(override val fileUrl: String, override val line: Int) : XLineBreakpoint<Any?> {
  override val isEnabled: Boolean = true
  override val conditionExpression: XExpression? = null

  override fun toString() = "${fileUrl.substringAfterLast('/')}:${line + 1}"
}
