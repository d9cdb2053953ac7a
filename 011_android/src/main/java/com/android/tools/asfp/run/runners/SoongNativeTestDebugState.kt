package com.android.tools.asfp.run.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ProgramRunner

/**
 * Debug-profile [RunProfileState] for native test run configurations. It cannot be executed on its
 * own; the launch is carried out by [SoongNativeTestDebugRunner].
 */
internal class SoongNativeTestDebugState(val deviceSerial: String?) : RunProfileState {

  /**
   * Always throws; reaching here means a runner other than SoongNativeTestDebugRunner picked this
   * state, and the message names the runner that must handle it.
   */
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    throw ExecutionException(
        "A native test debug launch runs through ${SoongNativeTestDebugRunner::class.simpleName}"
    )
  }
}
