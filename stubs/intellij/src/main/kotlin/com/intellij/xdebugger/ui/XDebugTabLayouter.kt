// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.ui.XDebugTabLayouter: what a debug process adds to its
// session's Debug window.
package com.intellij.xdebugger.ui

import com.intellij.execution.ui.RunnerLayoutUi

abstract class XDebugTabLayouter {
  /** Adds the process's own tabs beside the debugger's. */
  open fun registerAdditionalContent(ui: RunnerLayoutUi) {}
}
