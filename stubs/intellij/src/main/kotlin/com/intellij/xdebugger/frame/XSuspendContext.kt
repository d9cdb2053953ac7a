// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XSuspendContext.
package com.intellij.xdebugger.frame

/** The state of a stopped program, as a debug process hands it to its session: the stack the user looks at. */
abstract class XSuspendContext {
  open val activeExecutionStack: XExecutionStack?
    get() = null
}
