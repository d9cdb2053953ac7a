// Stand-in for the IntelliJ Platform's com.intellij.debugger.engine.DebugProcessImpl: the Java debugger's connection
// to a JVM over JDWP (this host has no Java debugger: none is ever made; see AndroidJavaDebugger's stand-in).
package com.intellij.debugger.engine

import com.intellij.execution.process.ProcessHandler

abstract class DebugProcessImpl(val processHandler: ProcessHandler) {
  /** Ends the session, detaching from the JVM ([forceTerminate]: ending it). */
  abstract fun stop(forceTerminate: Boolean)

  fun waitFor(timeoutMillis: Long): Boolean = processHandler.waitFor(timeoutMillis)
}
