// Stand-in for the IntelliJ Platform's com.intellij.task.TaskRunnerResults.
package com.intellij.task

object TaskRunnerResults {
  @JvmField val SUCCESS: ProjectTaskRunner.Result = Outcome(isAborted = false, hasErrors = false)
  @JvmField val FAILURE: ProjectTaskRunner.Result = Outcome(isAborted = false, hasErrors = true)
  @JvmField val ABORTED: ProjectTaskRunner.Result = Outcome(isAborted = true, hasErrors = false)

  private data class Outcome(override val isAborted: Boolean, override val hasErrors: Boolean) : ProjectTaskRunner.Result
}
