// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XSessionStartedResult: the newer name of the result of
// starting a debug session (the session and its content).
package com.intellij.xdebugger

typealias XSessionStartedResult = XDebugSessionStartedResult
