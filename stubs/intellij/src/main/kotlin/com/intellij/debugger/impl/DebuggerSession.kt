// Stand-in for the IntelliJ Platform's com.intellij.debugger.impl.DebuggerSession: a Java debugger session.
package com.intellij.debugger.impl

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.xdebugger.XDebugSession

class DebuggerSession(val process: DebugProcessImpl?, val xDebugSession: XDebugSession?)
