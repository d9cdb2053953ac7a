// Stand-in for the IntelliJ Platform's result of starting a debug session: the session and its Debug tab's content.
package com.intellij.xdebugger

import com.intellij.execution.ui.RunContentDescriptor

class XDebugSessionStartedResult(val session: XDebugSession) {
  val runContentDescriptor: RunContentDescriptor
    get() = session.runContentDescriptor ?: RunContentDescriptor(null, session.debugProcess?.processHandler, null, session.sessionName)
}
