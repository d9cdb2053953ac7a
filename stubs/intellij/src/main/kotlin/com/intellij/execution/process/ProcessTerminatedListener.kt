// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessTerminatedListener: writes the exit code
// into the output when the process ends.
package com.intellij.execution.process

object ProcessTerminatedListener {
  @JvmStatic
  fun attach(processHandler: ProcessHandler) = processHandler.addProcessListener(object : ProcessListener {
    override fun processTerminated(event: ProcessEvent) =
      processHandler.notifyTextAvailable("\nProcess finished with exit code ${event.exitCode}\n", ProcessOutputTypes.SYSTEM)
  })
}
