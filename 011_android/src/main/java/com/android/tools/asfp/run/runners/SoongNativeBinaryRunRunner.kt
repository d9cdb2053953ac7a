/*
 * Runs DeviceBinary configurations without blocking the caller. `execute` checks the state,
 * returns an unresolved promise at once, and a coroutine on a project-scoped service does the slow
 * resolution off the UI thread. That coroutine later completes the promise with the run content
 * descriptor or an error. The two internal function fields sit between this flow and the platform,
 * so serial lookup and state execution can be replaced.
 */
package com.android.tools.asfp.run.runners

import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.nativebinary.NativeBinaryRunState
import com.android.tools.asfp.run.nativebinary.resolveLaunch
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.ExecutionException
import com.intellij.execution.RunCanceledByUserException
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.runners.executeState
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.util.concurrent.CancellationException

/**
 * Run-mode [com.intellij.execution.runners.ProgramRunner] for DeviceBinary
 * configurations.
 *
 * Drives the asynchronous launch on a project-level coroutine scope: a
 * "Launching <name>..." background-progress task resolves the target serial and
 * the launch commands (see [com.android.tools.asfp.run.nativebinary.resolveLaunch]),
 * then a [com.android.tools.asfp.run.nativebinary.NativeBinaryRunState] wrapping
 * them is executed on the EDT.
 */
class SoongNativeBinaryRunRunner : AsyncProgramRunner<RunnerSettings>() {

  override fun getRunnerId(): String = "SoongNativeBinaryRunRunner"

  /** Test seam: lets a unit test capture the [NativeBinaryRunState] passed to `executeState`. */
  @VisibleForTesting
  internal var stateExecutor: (
    NativeBinaryRunState,
    ExecutionEnvironment,
    ProgramRunner<*>
  ) -> RunContentDescriptor? = { runState, env, runner -> executeState(runState, env, runner) }

  /**
   * Test seam: decides which `adb` serial the launch targets.
   */
  @VisibleForTesting
  internal var resolveSerial: (Project) -> String =
    { project -> SoongTestRunConfiguration.deployTargetSerial(project) }

  /**
   * Accepts only the plain Run executor and only configurations whose `runnerKind` is
   * DeviceBinary; every other profile is refused here, which lets `execute` cast the run profile
   * without a type check.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    if (executorId != DefaultRunExecutor.EXECUTOR_ID) return false
    val configuration = profile as? SoongTestRunConfiguration ?: return false
    return configuration.runnerKind() == ModuleKind.DeviceBinary::class
  }

  public override fun execute(
    environment: ExecutionEnvironment,
    state: RunProfileState
  ): Promise<RunContentDescriptor?> {
    val project = environment.project
    // The state check happens before any coroutine starts, so a wrong state fails synchronously
    // instead of rejecting the promise.
    if (state !is SoongNativeBinaryRunProfileState) {
      throw ExecutionException("Expected SoongNativeBinaryRunProfileState but got ${state.javaClass.simpleName}")
    }
    val configuration = environment.runProfile as SoongTestRunConfiguration
    // Turning off the promise's own error logging means a cancelled or failed launch reaches
    // callers only through the rejected promise.
    val result = object : AsyncPromise<RunContentDescriptor?>() {
      override fun shouldLogErrors(): Boolean = false
    }
    val scope = project.service<RunnerCoroutineScope>().scope
    // The scope belongs to a project service, so the launch coroutine does not outlive the project
    // it runs for.
    scope.launch(Dispatchers.IO) {
      try {
        val runState = withBackgroundProgress(
          project,
          "Launching ${configuration.name}...",
          cancellable = true
        ) {
          // Host runs never call `resolveSerial`, so no device lookup happens for them.
          val serial = if (configuration.machine == NativeTestMachine.HOST) "" else resolveSerial(project)
          val runCommands = resolveLaunch(project, configuration, serial)
          NativeBinaryRunState(environment, configuration, runCommands)
        }
        // `executeState` runs on the EDT, after the background progress task has finished.
        val descriptor = withContext(Dispatchers.EDT) {
          stateExecutor(runState, environment, this@SoongNativeBinaryRunRunner)
        }
        result.setResult(descriptor)
      } catch (e: Throwable) {
        // Cancelling the progress task or the coroutine surfaces as a `CancellationException`,
        // which is reported as `RunCanceledByUserException`; any other throwable rejects the
        // promise unchanged.
        result.setError(if (e is CancellationException) RunCanceledByUserException() else e)
        // Rethrowing keeps coroutine cancellation propagating normally after the promise has been
        // settled.
        if (e is CancellationException) throw e
      }
    }
    return result
  }

  /**
   * The platform constructs this light service per project and injects its coroutine scope.
   */
  @Service(Service.Level.PROJECT)
  private class RunnerCoroutineScope(val scope: CoroutineScope)
}
