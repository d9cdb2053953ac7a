package com.android.tools.asfp.run.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ProgramRunner

/**
 * The [RunProfileState] of a device-binary *Debug* launch. [SoongNativeBinaryDebugRunner]
 * launches through [com.android.tools.asfp.run.nativebinary.NativeBinaryDebugLauncher]
 * without executing it; executing it directly fails.
 */
class SoongNativeBinaryDebugState : RunProfileState {
  /**
   * Always throws, so a device-binary debug launch has one path; if this is reached, the error
   * names the runner that should launch it.
   */
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    throw ExecutionException(
      "A device binary debug launch runs through " +
        "${SoongNativeBinaryDebugRunner::class.simpleName}"
    )
  }
}
