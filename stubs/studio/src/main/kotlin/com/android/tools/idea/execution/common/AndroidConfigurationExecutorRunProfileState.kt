// Stand-in for the IDE's com.android.tools.idea.execution.common.AndroidConfigurationExecutorRunProfileState: the
// state of an Android start, which its runner (AndroidConfigurationProgramRunner) hands to [executor].
package com.android.tools.idea.execution.common

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ProgramRunner

class AndroidConfigurationExecutorRunProfileState(val executor: AndroidConfigurationExecutor) : RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult =
    throw ExecutionException("An Android configuration runs through its AndroidConfigurationProgramRunner")
}
