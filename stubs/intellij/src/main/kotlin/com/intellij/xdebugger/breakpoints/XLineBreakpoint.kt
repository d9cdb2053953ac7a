// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.breakpoints.XLineBreakpoint.
package com.intellij.xdebugger.breakpoints

/** A breakpoint on a 0-based [line] of the file at [fileUrl] (a file:// URL). */
interface XLineBreakpoint<P> : XBreakpoint<P> {
  val fileUrl: String

  val line: Int
}
