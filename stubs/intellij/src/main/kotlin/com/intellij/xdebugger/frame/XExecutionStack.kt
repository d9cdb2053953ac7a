// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XExecutionStack: one thread's stack.
package com.intellij.xdebugger.frame

abstract class XExecutionStack(val displayName: String) {
  /** The innermost frame. */
  abstract val topFrame: XStackFrame?

  /** Tells [container] the frames from [firstFrameIndex] outwards; by default the top frame alone. */
  open fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) {
    container.addStackFrames(listOfNotNull(topFrame).drop(firstFrameIndex), true)
  }

  interface XStackFrameContainer {
    fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean)

    fun errorOccurred(errorMessage: String)
  }
}
