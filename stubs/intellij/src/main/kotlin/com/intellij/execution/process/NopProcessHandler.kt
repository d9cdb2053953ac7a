// Stand-in for the IntelliJ Platform's com.intellij.execution.process.NopProcessHandler: a process handler with no
// OS process behind it; its subclass tells the output and the end.
package com.intellij.execution.process

open class NopProcessHandler : ProcessHandler() {
  override fun destroyProcessImpl() = notifyProcessTerminated(-1)
}
