/*
 * Adds a before-run step that builds the Soong goal for a test run configuration, and lets the
 * launch go on only if that build succeeds. The IDE creates the task only for
 * SoongTestRunConfiguration. At launch, executeTask derives a goal from the configuration's kind
 * and the executor id. It then submits a SoongBuildTask through the project's
 * SoongExecutionManager, sends the output to the build console, and blocks until the future
 * completes. Cancellation, interruption and execution errors become a CANCELLED or FAILED result
 * instead of propagating.
 */
package com.android.tools.asfp.run.nativetest

import com.android.tools.asfp.icons.AsfpIcons
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongTaskResult
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.soong.build.TaskType
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Key
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import javax.swing.Icon
import kotlinx.coroutines.future.asCompletableFuture

class NativeTestBuildBeforeRunProvider :
  BeforeRunTaskProvider<NativeTestBuildBeforeRunTask>(),
  DumbAware {

  override fun getId(): Key<NativeTestBuildBeforeRunTask> = NativeTestBuildBeforeRunTask.ID

  override fun getName(): String = TASK_NAME

  override fun getIcon(): Icon = AsfpIcons.Logo

  override fun getTaskIcon(task: NativeTestBuildBeforeRunTask): Icon =
    AsfpIcons.Logo
  /**
   * Returning true allows at most one of these build steps per run configuration.
   */
  override fun isSingleton(): Boolean = true

  override fun createTask(runConfiguration: RunConfiguration): NativeTestBuildBeforeRunTask? =
    if (runConfiguration is SoongTestRunConfiguration) NativeTestBuildBeforeRunTask() else null

  override fun canExecuteTask(
    configuration: RunConfiguration,
    task: NativeTestBuildBeforeRunTask,
  ): Boolean = configuration is SoongTestRunConfiguration

  override fun executeTask(
    context: DataContext,
    configuration: RunConfiguration,
    environment: ExecutionEnvironment,
    task: NativeTestBuildBeforeRunTask,
  ): Boolean {
    // Other configuration types are let through unbuilt rather than blocking the launch.
    if (configuration !is SoongTestRunConfiguration) return true

    val executorId = environment.executor.id
    // A null goal means there is nothing to build for this kind and executor, so the run proceeds.
    val goal = buildGoal(configuration, executorId) ?: return true
    val project = configuration.project
    // The build uses the run configuration's own extra variables, and inherits the project
    // environment only when the configuration says so.
    val buildTask =
      SoongBuildTask(
        project = project,
        targets = listOf(goal),
        additionalEnv = configuration.environmentVariables.vars,
        useProjectEnv = configuration.environmentVariables.shouldInheritFromConfig,
      )
    val future =
      SoongExecutionManager.getInstance(project)
        .execute(
          buildTask,
          SoongBuildConsoleView.getInstance(project),
          "Building $goal",
          "Building $goal...\n",
        )
    val result =
      try {
        // This blocks the calling thread until the Soong build completes.
        future.asCompletableFuture().get()
      } catch (e: CancellationException) {
        SoongTaskResult(TaskType.BUILD, TaskStatus.CANCELLED, e.stackTraceToString())
      } catch (e: InterruptedException) {
        // Cancelling stops the build from running on after nobody is waiting, and re-setting the
        // interrupt flag lets callers still see the interruption.
        future.cancel()
        Thread.currentThread().interrupt()
        SoongTaskResult(TaskType.BUILD, TaskStatus.CANCELLED, e.stackTraceToString())
      } catch (e: ExecutionException) {
        // A failure whose cause is a cancellation counts as CANCELLED, and the cause's stack trace
        // is kept when there is one.
        val status =
          if (e.cause is CancellationException) TaskStatus.CANCELLED else TaskStatus.FAILED
        SoongTaskResult(TaskType.BUILD, status, (e.cause ?: e).stackTraceToString())
      }
    // Only SUCCESS lets the run start; CANCELLED or FAILED aborts it.
    return result.status == TaskStatus.SUCCESS
  }

  companion object {
    const val TASK_NAME = "Build Soong Module"

    /**
     * This delegates to the configuration's kind, which may return null to skip the build.
     */
    @VisibleForTesting
    internal fun buildGoal(
      configuration: SoongTestRunConfiguration,
      executorId: String,
    ): String? = configuration.kind().buildGoal(configuration, executorId)
  }
}
