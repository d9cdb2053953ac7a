/*
 * Handles Debug-executor launches of device-binary Soong test configurations. canRun filters by
 * executor and module kind, and execute checks the state before handing the configuration and a
 * serial resolver to the project's NativeBinaryDebugLauncher, returning its promise.
 */
package com.android.tools.asfp.run.runners

import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.nativebinary.NativeBinaryDebugLauncher
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise

/**
 * Runs device-binary [SoongTestRunConfiguration]s under the Debug executor, handing the
 * configuration to [NativeBinaryDebugLauncher]. A *run* goes through
 * [SoongNativeBinaryRunRunner] instead.
 *
 * The deploy-target serial is resolved through [SoongTestRunConfiguration.deployTargetSerial].
 * [resolveSerial] is a test seam.
 */
class SoongNativeBinaryDebugRunner : AsyncProgramRunner<RunnerSettings>() {

  /**
   * The launcher receives this function rather than a resolved serial, and tests can replace it.
   */
  @VisibleForTesting
  internal var resolveSerial: (Project) -> String = {
    SoongTestRunConfiguration.deployTargetSerial(it)
  }

  override fun getRunnerId(): String = "SoongNativeBinaryDebugRunner"

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Launches under any other executor return false here and are left to other runners.
    if (executorId != DefaultDebugExecutor.EXECUTOR_ID) return false
    val config = profile as? SoongTestRunConfiguration ?: return false
    // Compares the class of runnerKind with DeviceBinary, so other module kinds are rejected.
    return config.runnerKind() == ModuleKind.DeviceBinary::class
  }

  override fun execute(
    environment: ExecutionEnvironment,
    state: RunProfileState,
  ): Promise<RunContentDescriptor?> {
    // Any other state type fails here, before the launcher is reached.
    if (state !is SoongNativeBinaryDebugState) {
      throw ExecutionException("Unexpected state ${state.javaClass.simpleName}")
    }
    // The cast relies on canRun accepting only SoongTestRunConfiguration profiles.
    val config = environment.runProfile as SoongTestRunConfiguration
    return NativeBinaryDebugLauncher.getInstance(environment.project)
      .launch(config, resolveSerial)
  }
}
