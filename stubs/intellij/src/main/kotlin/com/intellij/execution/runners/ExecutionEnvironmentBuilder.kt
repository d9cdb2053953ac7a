// Stand-in for the IntelliJ Platform's com.intellij.execution.runners.ExecutionEnvironmentBuilder: makes the
// environment of a start, with the runner registered for the executor and profile (else the host's own).
package com.intellij.execution.runners

import com.intellij.execution.ExecutionTarget
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.DataContext

class ExecutionEnvironmentBuilder private constructor(private val executor: Executor, private val profile: RunConfiguration) {
  private var dataContext: DataContext? = null
  private var target: ExecutionTarget = ExecutionTarget.DEFAULT

  fun dataContext(context: DataContext?) = apply { dataContext = context }

  fun target(target: ExecutionTarget) = apply { this.target = target }

  fun build(): ExecutionEnvironment {
    val runner = ProgramRunner.getRunner(executor.id, profile) ?: DefaultRunner
    return ExecutionEnvironment(executor, runner, profile, profile.project).also {
      it.dataContext = dataContext
      it.executionTarget = target
    }
  }

  /** The host's runner: executes the profile's state and shows its console. */
  object DefaultRunner : ProgramRunner<Any> {
    override fun getRunnerId() = "Run"

    override fun execute(environment: ExecutionEnvironment) {
      val state = environment.state ?: return
      executeState(state, environment, this)
    }
  }

  companion object {
    @JvmStatic
    fun create(executor: Executor, profile: RunConfiguration) = ExecutionEnvironmentBuilder(executor, profile)
  }
}
