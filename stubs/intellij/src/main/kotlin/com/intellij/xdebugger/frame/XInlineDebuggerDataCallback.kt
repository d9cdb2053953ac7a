// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XInlineDebuggerDataCallback: where a value is
// shown inline in the editor.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition

abstract class XInlineDebuggerDataCallback {
  /** The value is shown at the end of [position]'s line. */
  abstract fun computed(position: XSourcePosition)
}
