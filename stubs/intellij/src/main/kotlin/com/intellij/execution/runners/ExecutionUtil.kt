// Stand-in for the IntelliJ Platform's com.intellij.execution.runners.ExecutionUtil: starting a run configuration as the
// IDE does, its enabled before-run tasks first (each through the registered provider of its id, off the EDT; a task
// that answers false stops the run), then the configuration's state.
package com.intellij.execution.runners

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.ExecutionResult
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CompletableFuture

object ExecutionUtil {
  private val LOG = Logger.getInstance(ExecutionUtil::class.java)

  /**
   * Runs [environment]'s configuration: its before-run tasks on a pooled thread, then its state. The future gives the
   * started run (its process not yet started: the caller shows the console and calls startNotify), or null when a
   * before-run task stopped the run or the configuration cannot start.
   */
  @JvmStatic
  fun runConfiguration(environment: ExecutionEnvironment): CompletableFuture<ExecutionResult?> = runBeforeRunTasks(environment).thenApply { done ->
    if (done) environment.runProfile.getState(environment.executor, environment)?.execute(environment.executor, environment.runner) else null
  }

  /** Runs the enabled before-run tasks of [environment]'s configuration on a pooled thread; false when one stopped the run. */
  @JvmStatic
  fun runBeforeRunTasks(environment: ExecutionEnvironment): CompletableFuture<Boolean> = CompletableFuture.supplyAsync {
    val configuration = environment.runProfile
    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) environment.project else null }
    for (task in configuration.beforeRunTasks.filter { it.isEnabled() }) {
      @Suppress("UNCHECKED_CAST")
      val provider = task.providerId?.let { BeforeRunTaskProvider.getProvider(it) } as BeforeRunTaskProvider<BeforeRunTask<*>>? ?: continue
      if (!provider.canExecuteTask(configuration, task)) continue
      if (!provider.executeTask(context, configuration, environment, task)) {
        LOG.info("'${provider.getName()}' stopped the run of '${configuration.name}'")
        return@supplyAsync false
      }
    }
    true
  }

  /** Tells the user that [environment]'s start failed with [error]. */
  @JvmStatic
  fun handleExecutionError(environment: ExecutionEnvironment, error: com.intellij.execution.ExecutionException) =
    com.intellij.execution.ExecutionManager.reportFailure(environment, error)
}
