// Stand-in for the IntelliJ Platform's com.intellij.execution.runners.AsyncProgramRunner: a runner whose start ends
// later, in a promise of the run's content.
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.ui.RunContentDescriptor
import org.jetbrains.concurrency.Promise

abstract class AsyncProgramRunner<S> : ProgramRunner<S> {
  protected abstract fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?>

  override fun execute(environment: ExecutionEnvironment) {
    val state = environment.state ?: return
    execute(environment, state).onError { com.intellij.execution.ExecutionManager.reportFailure(environment, it) }
  }
}
