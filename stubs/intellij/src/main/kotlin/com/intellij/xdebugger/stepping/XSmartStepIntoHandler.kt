// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.stepping.XSmartStepIntoHandler: lists the calls of the
// stopped line and steps into the chosen one.
package com.intellij.xdebugger.stepping

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XSuspendContext
import org.jetbrains.concurrency.Promise

abstract class XSmartStepIntoHandler<V : XSmartStepIntoVariant> {
  /** The calls at [position] that can be stepped into. */
  abstract fun computeSmartStepVariantsAsync(position: XSourcePosition): Promise<List<V>>

  /** Steps into [variant] in the thread of [context]. */
  abstract fun startStepInto(variant: V, context: XSuspendContext?)

  abstract fun getPopupTitle(position: XSourcePosition): String
}
