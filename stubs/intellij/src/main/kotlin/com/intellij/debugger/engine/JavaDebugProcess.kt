// Stand-in for the IntelliJ Platform's com.intellij.debugger.engine.JavaDebugProcess: the debug process of a Java
// debugger session.
package com.intellij.debugger.engine

import com.intellij.debugger.impl.DebuggerSession
import com.intellij.execution.process.ProcessHandler
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession

class JavaDebugProcess(session: XDebugSession, val debuggerSession: DebuggerSession) : XDebugProcess(session) {
  override fun stop() {
    debuggerSession.process?.stop(false)
  }

  override fun doGetProcessHandler(): ProcessHandler? = debuggerSession.process?.processHandler
}
