// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XExecutionStack: one thread's stack.
package com.intellij.xdebugger.frame

abstract class XExecutionStack(val displayName: String) {
  /** The innermost frame. */
  abstract val topFrame: XStackFrame?
}
