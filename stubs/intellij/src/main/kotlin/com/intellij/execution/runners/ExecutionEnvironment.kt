// Stand-in for the IntelliJ Platform's com.intellij.execution.runners.ExecutionEnvironment: one start of a run
// configuration.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

class ExecutionEnvironment(val executor: Executor, val runner: ProgramRunner<*>, val runProfile: RunConfiguration, val project: Project) :
  com.intellij.openapi.util.UserDataHolderBase() {
  /** The run settings the environment was made from, when it was made from some. */
  var runnerAndConfigurationSettings: com.intellij.execution.RunnerAndConfigurationSettings? = null
}
