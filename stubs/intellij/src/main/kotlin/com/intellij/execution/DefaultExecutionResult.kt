// Stand-in for the IntelliJ Platform's com.intellij.execution.DefaultExecutionResult.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView

class DefaultExecutionResult(override val executionConsole: ConsoleView?, override val processHandler: ProcessHandler?) : ExecutionResult
