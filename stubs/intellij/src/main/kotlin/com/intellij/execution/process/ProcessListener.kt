// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessListener.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.EventListener

/** Told of a process's start, its output as it comes ([outputType] is a ProcessOutputType) and its end. */
interface ProcessListener : EventListener {
  fun startNotified(event: ProcessEvent) {}

  fun processTerminated(event: ProcessEvent) {}

  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}

  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}
