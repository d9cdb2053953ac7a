// Stand-in for the IntelliJ Platform's com.intellij.execution.ProgramRunnerUtil: starts a run manager's configuration
// with an executor, telling EXECUTION_TOPIC's listeners that the start is scheduled (and, when it fails, that it did
// not start); the before-run tasks run first, then the registered runner that can run it, else the host's own.
package com.intellij.execution

import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ExecutionUtil

object ProgramRunnerUtil {
  @JvmStatic
  fun executeConfiguration(settings: RunnerAndConfigurationSettings, executor: Executor) {
    val environment = ExecutionEnvironmentBuilder.create(executor, settings.configuration).build()
    val publisher = environment.project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC)
    publisher.processStartScheduled(executor.id, environment)
    ExecutionUtil.runBeforeRunTasks(environment).whenComplete { done, error ->
      try {
        if (done != true) throw error ?: ExecutionException("a before-run task stopped the run")
        environment.runner.execute(environment)
      } catch (e: Throwable) {
        publisher.processNotStarted(executor.id, environment)
        ExecutionManager.reportFailure(environment, (e as? java.util.concurrent.CompletionException)?.cause ?: e)
      }
    }
  }
}
