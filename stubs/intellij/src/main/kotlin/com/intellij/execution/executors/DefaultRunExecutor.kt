// Stand-in for the IntelliJ Platform's com.intellij.execution.executors.DefaultRunExecutor: the "Run" executor.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultRunExecutor private constructor() : Executor() {
  override val id: String = EXECUTOR_ID
  override val actionName: String = "Run"

  companion object {
    const val EXECUTOR_ID = "Run"
    private val instance = DefaultRunExecutor()

    /**
     * A fixed instance, not fetched from registered executors.
     */
    @JvmStatic fun getRunExecutorInstance(): Executor = instance
  }
}
