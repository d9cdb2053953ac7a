// Stand-in for the IDE's com.android.tools.idea.execution.common.AndroidConfigurationProgramRunner: runs the
// configurations of [supportedConfigurationTypeIds] through their executor, off the EDT, and shows the content.
package com.android.tools.idea.execution.common

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.concurrency.AppExecutorUtil

abstract class AndroidConfigurationProgramRunner : ProgramRunner<RunnerSettings> {
  protected abstract val supportedConfigurationTypeIds: List<String>

  /** Whether a start of [executorId] may go to several devices at once. */
  protected open fun canRunWithMultipleDevices(executorId: String): Boolean = true

  /**
   * Only the configuration's type id is checked here and canRunWithMultipleDevices is never
   * consulted, whereas the IDE's runner also refuses a start on several devices when that executor
   * does not allow it.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean =
    (profile as? RunConfiguration)?.factory?.type?.id in supportedConfigurationTypeIds

  protected abstract fun run(environment: ExecutionEnvironment, executor: AndroidConfigurationExecutor, indicator: ProgressIndicator): RunContentDescriptor?

  override fun execute(environment: ExecutionEnvironment) {
    val state = environment.state as? AndroidConfigurationExecutorRunProfileState
      ?: throw ExecutionException("Expected an AndroidConfigurationExecutorRunProfileState")
    AppExecutorUtil.getAppExecutorService().execute {
      try {
        val descriptor = run(environment, state.executor, EmptyProgressIndicator()) ?: return@execute
        RunContentManager.getInstance(environment.project).showRunContent(environment.executor, descriptor)
      } catch (e: Throwable) {
        ExecutionManager.reportFailure(environment, e)
      }
    }
  }
}
