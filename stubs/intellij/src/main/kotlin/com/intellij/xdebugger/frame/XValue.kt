// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XValue: a value shown in the Variables view.
package com.intellij.xdebugger.frame

abstract class XValue : XValueContainer() {
  /** Tells [node] how to show the value at [place]. */
  abstract fun computePresentation(node: XValueNode, place: XValuePlace)

  /** Tells [callback] each position where the value is shown inline; [ThreeState.UNSURE] when it leaves that to the IDE. */
  open fun computeInlineDebuggerData(callback: XInlineDebuggerDataCallback): com.intellij.util.ThreeState =
    com.intellij.util.ThreeState.UNSURE
}
