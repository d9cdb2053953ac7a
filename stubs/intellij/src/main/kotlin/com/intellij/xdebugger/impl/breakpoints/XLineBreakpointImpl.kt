// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl: a line breakpoint
// the user set (see XBreakpointManager.addLineBreakpoint), enabled; a condition (its properties give it: Run > Edit
// Breakpoint...), a suspend policy and a log message may be set on it.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XLineBreakpoint

class XLineBreakpointImpl(override val fileUrl: String, override val line: Int) : XLineBreakpoint<Any?> {
  override val isEnabled: Boolean = true
  override var conditionExpression: XExpression? = null

  /** Sets the condition to [condition] (none when it is blank). */
  fun setCondition(condition: String?) {
    conditionExpression = condition?.takeIf { it.isNotBlank() }?.let { text -> object : XExpression { override val expression = text } }
  }

  var suspendPolicy: SuspendPolicy = SuspendPolicy.ALL

  /** Whether a hit logs the breakpoint's position. */
  var isLogMessage: Boolean = false

  /** An expression whose value a hit logs. */
  var logExpressionObject: XExpression? = null

  override fun toString() = "${fileUrl.substringAfterLast('/')}:${line + 1}"
}
