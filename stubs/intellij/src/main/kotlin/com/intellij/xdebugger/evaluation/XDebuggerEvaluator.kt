// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.evaluation.XDebuggerEvaluator: evaluates expressions in a
// stopped program's frame.
package com.intellij.xdebugger.evaluation

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XValue

abstract class XDebuggerEvaluator {
  /** Evaluates [expression] and tells [callback] its value or why it failed. */
  abstract fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?)

  interface XEvaluationCallback {
    fun evaluated(result: XValue)

    fun errorOccurred(errorMessage: String)
  }
}
