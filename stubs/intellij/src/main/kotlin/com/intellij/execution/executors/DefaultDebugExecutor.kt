// Stand-in for the IntelliJ Platform's com.intellij.execution.executors.DefaultDebugExecutor: the "Debug" executor.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultDebugExecutor private constructor() : Executor() {
  override val id: String = EXECUTOR_ID
  override val actionName: String = "Debug"

  companion object {
    const val EXECUTOR_ID = "Debug"
    private val instance = DefaultDebugExecutor()

    /**
     * A fixed instance, not fetched from the registered executors.
     */
    @JvmStatic fun getDebugExecutorInstance(): Executor = instance
  }
}
