// Stand-in for the IntelliJ Platform's com.intellij.execution.runners.executeState: executes a state and shows its
// console as a tab of the executor's window, its process started.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager

fun executeState(state: RunProfileState, environment: ExecutionEnvironment, runner: ProgramRunner<*>): RunContentDescriptor? {
  val result = state.execute(environment.executor, runner) ?: return null
  val console = result.executionConsole
  val descriptor = RunContentDescriptor(console, result.processHandler, console?.component, environment.runProfile.name)
  RunContentManager.getInstance(environment.project).showRunContent(environment.executor, descriptor)
  result.processHandler?.let { handler -> ExecutionManager.watch(environment, handler) }
  result.processHandler?.startNotify()
  return descriptor
}
