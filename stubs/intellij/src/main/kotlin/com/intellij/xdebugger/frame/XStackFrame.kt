// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XStackFrame: a frame; its children are its variables.
package com.intellij.xdebugger.frame

abstract class XStackFrame : XValueContainer() {
  /** Where the frame is in the source; null when not known. */
  open val sourcePosition: com.intellij.xdebugger.XSourcePosition?
    get() = null

  /** Evaluates expressions in the frame; null when the debugger cannot. */
  open val evaluator: com.intellij.xdebugger.evaluation.XDebuggerEvaluator?
    get() = null
}
