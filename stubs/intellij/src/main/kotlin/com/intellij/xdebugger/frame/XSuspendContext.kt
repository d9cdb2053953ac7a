// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XSuspendContext.
package com.intellij.xdebugger.frame

/** The state of a stopped program, as a debug process hands it to its session: the stack the user looks at. */
abstract class XSuspendContext {
  open val activeExecutionStack: XExecutionStack?
    get() = null

  /** Tells [container] the stacks of the program's threads; by default the active one's. */
  open fun computeExecutionStacks(container: XExecutionStackContainer) {
    container.addExecutionStack(listOfNotNull(activeExecutionStack), true)
  }

  interface XExecutionStackContainer {
    fun addExecutionStack(executionStacks: List<XExecutionStack>, last: Boolean)

    fun errorOccurred(errorMessage: String)
  }
}
