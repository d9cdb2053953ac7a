/*
 * Debugs NativeTest configurations in the Debug executor. `execute` adds no threading of its own.
 * It checks the incoming state, reads the device serial from it, and returns the promise produced
 * by `NativeTestDebugLauncher` directly, so success, failure and cancellation are all decided
 * there.
 */
package com.android.tools.asfp.run.runners

import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.nativetest.NativeTestDebugLauncher
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import org.jetbrains.concurrency.Promise

/**
 * Debug-mode [com.intellij.execution.runners.ProgramRunner] for NativeTest
 * configurations. Expects a [SoongNativeTestDebugState] and hands the launch to
 * [com.android.tools.asfp.run.nativetest.NativeTestDebugLauncher] with the
 * state's device serial.
 */
class SoongNativeTestDebugRunner : AsyncProgramRunner<RunnerSettings>() {

  override fun getRunnerId(): String = "SoongNativeTestDebugRunner"

  /**
   * Only the Debug executor paired with a NativeTest configuration qualifies, which is what makes
   * the unchecked cast in `execute` hold.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    if (executorId != DefaultDebugExecutor.EXECUTOR_ID) return false
    val configuration = profile as? SoongTestRunConfiguration ?: return false
    return configuration.runnerKind() == ModuleKind.NativeTest::class
  }

  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?> {
    // Any other state type throws synchronously before a launch is attempted.
    val debugState = state as? SoongNativeTestDebugState
      ?: throw ExecutionException("Unexpected state ${state.javaClass.simpleName}")
    val configuration = environment.runProfile as SoongTestRunConfiguration
    val project = environment.project
    // The execution id is forwarded so the launcher can tie its session to this particular run.
    return NativeTestDebugLauncher.getInstance(project)
      .launch(configuration, debugState.deviceSerial, environment.executionId)
  }
}
