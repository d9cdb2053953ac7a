// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XDebugSessionListener: told of a session's changes.
package com.intellij.xdebugger

interface XDebugSessionListener {
  fun sessionPaused() {}

  fun sessionResumed() {}

  fun sessionStopped() {}
}
