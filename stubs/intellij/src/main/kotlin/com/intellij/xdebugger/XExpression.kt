// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XExpression.
package com.intellij.xdebugger

/** An expression typed by the user, e.g. a breakpoint's condition. */
interface XExpression {
  val expression: String
}
