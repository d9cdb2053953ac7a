// Stand-in for the IntelliJ Platform's result of starting a debug session: the session.
package com.intellij.xdebugger

class XDebugSessionStartedResult(val session: XDebugSession)
