// Stand-in for the IntelliJ Platform's com.intellij.execution.runners.ExecutionEnvironment: one start of a run
// configuration.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

class ExecutionEnvironment(val executor: Executor, val runner: ProgramRunner<*>, val runProfile: RunConfiguration, val project: Project) :
  com.intellij.openapi.util.UserDataHolderBase() {
  /** Tells this start apart from every other of the session. */
  val executionId: Long = NEXT_ID.incrementAndGet()

  var dataContext: DataContext? = null

  var executionTarget: ExecutionTarget = ExecutionTarget.DEFAULT

  /** The settings the run manager keeps the configuration in, when it keeps it. */
  val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?
    get() = com.intellij.execution.RunManager.getInstance(project).allSettings.firstOrNull { it.configuration === runProfile }

  /** What the configuration runs for this start; null when it cannot start. */
  val state: RunProfileState?
    get() = runProfile.getState(executor, this)

  private companion object {
    val NEXT_ID = AtomicLong()
  }
}
