package com.android.tools.asfp.run.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ProgramRunner

/**
 * The [RunProfileState] of a device-binary *run* launch. The launch goes through
 * [SoongNativeBinaryRunRunner]; executing this state directly fails.
 *
 * Device-binary *debug* uses [SoongNativeBinaryDebugState] instead.
 */
class SoongNativeBinaryRunProfileState : RunProfileState {
  /**
   * Always throws, as the debug state does; if this is reached, no runner took over, and the
   * message names SoongNativeBinaryRunRunner.
   */
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    throw ExecutionException(
      "A device binary run launch runs through " +
        "${SoongNativeBinaryRunRunner::class.simpleName}"
    )
  }
}
