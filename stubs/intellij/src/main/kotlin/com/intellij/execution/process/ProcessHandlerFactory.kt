// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessHandlerFactory: starts a command line
// under a process handler.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine

class ProcessHandlerFactory private constructor() {
  fun createColoredProcessHandler(commandLine: GeneralCommandLine): ColoredProcessHandler = ColoredProcessHandler(commandLine)

  companion object {
    private val instance = ProcessHandlerFactory()

    @JvmStatic fun getInstance(): ProcessHandlerFactory = instance
  }
}
