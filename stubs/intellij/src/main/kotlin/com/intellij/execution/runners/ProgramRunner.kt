// Stand-in for the IntelliJ Platform's com.intellij.execution.runners.ProgramRunner: runs a run profile's state. The
// runner of a start is the first registered one (extension point com.intellij.programRunner) that can run it, else
// the host's own, which executes the state.
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName

interface ProgramRunner<S> {
  fun getRunnerId(): String

  fun canRun(executorId: String, profile: RunProfile): Boolean = false

  /** Starts [environment]'s run; the host's Run action calls it once the before-run tasks are done. */
  fun execute(environment: ExecutionEnvironment) {}

  companion object {
    @JvmField
    val PROGRAM_RUNNER_EP: ExtensionPointName<ProgramRunner<*>> = ExtensionPointName.create("com.intellij.programRunner")

    @JvmStatic
    fun getRunner(executorId: String, profile: RunProfile): ProgramRunner<*>? =
      PROGRAM_RUNNER_EP.extensionList.firstOrNull { it.canRun(executorId, profile) }
  }
}
