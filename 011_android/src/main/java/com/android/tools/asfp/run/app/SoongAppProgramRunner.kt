/*
 * Routes Soong test run configurations whose runner kind is an Android app to the shared Android
 * configuration executor, accepting only the run and debug executors on a single device; canRun
 * filters first, then run dispatches by executor id.
 */
package com.android.tools.asfp.run.app

import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.AndroidConfigurationProgramRunner
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator

public class SoongAppProgramRunner : AndroidConfigurationProgramRunner() {
  override fun getRunnerId(): String = "SoongAppProgramRunner"

  override val supportedConfigurationTypeIds: List<String> =
    listOf("SoongTestRunConfiguration")

  /**
   * Returning false for every executor limits each launch to one device.
   */
  override fun canRunWithMultipleDevices(executorId: String): Boolean = false

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    val config = profile as? SoongTestRunConfiguration ?: return false
    // Every condition, including the base class check, must hold, so configurations of other
    // module kinds are rejected.
    return (executorId == DefaultRunExecutor.EXECUTOR_ID || executorId == DefaultDebugExecutor.EXECUTOR_ID) &&
      config.runnerKind() == ModuleKind.AndroidApp::class &&
      super.canRun(executorId, profile)
  }

  /**
   * The executor id chooses run or debug; any other id throws ExecutionException naming its
   * action, which canRun normally keeps unreachable.
   */
  override fun run(
    environment: ExecutionEnvironment,
    executor: AndroidConfigurationExecutor,
    indicator: ProgressIndicator,
  ): RunContentDescriptor? = when (environment.executor.id) {
    DefaultRunExecutor.EXECUTOR_ID -> executor.run(indicator)
    DefaultDebugExecutor.EXECUTOR_ID -> executor.debug(indicator)
    else -> throw ExecutionException("Soong configurations do not support ${environment.executor.actionName}.")
  }
}
