// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.CommandLineState: a run that starts a
// process and shows its output in a console.
package com.intellij.execution.configurations

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner

abstract class CommandLineState protected constructor(val environment: ExecutionEnvironment) : RunProfileState {
  protected abstract fun startProcess(): ProcessHandler

  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val handler = startProcess()
    val console = ConsoleViewImpl(environment.project, true)
    console.attachToProcess(handler)
    return DefaultExecutionResult(console, handler)
  }
}
