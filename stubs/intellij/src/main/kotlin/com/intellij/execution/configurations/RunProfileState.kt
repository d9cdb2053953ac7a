// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.RunProfileState: starts what a run
// configuration runs.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ProgramRunner

interface RunProfileState {
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}
