// Stand-in for the IntelliJ Platform's com.intellij.execution.ExecutionResult: a started run's console and process.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView

interface ExecutionResult {
  val executionConsole: ConsoleView?

  val processHandler: ProcessHandler?
}
