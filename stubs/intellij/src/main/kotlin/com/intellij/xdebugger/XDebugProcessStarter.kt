// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XDebugProcessStarter: makes the debug process of a
// session being started.
package com.intellij.xdebugger

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}
