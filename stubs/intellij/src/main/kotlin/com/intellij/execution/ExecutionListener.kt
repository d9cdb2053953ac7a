// Stand-in for the IntelliJ Platform's com.intellij.execution.ExecutionListener: told of runs scheduled, not started
// and ended (topic ExecutionManager.EXECUTION_TOPIC).
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment

interface ExecutionListener {
  fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {}

  fun processNotStarted(executorId: String, env: ExecutionEnvironment) {}

  fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {}
}
