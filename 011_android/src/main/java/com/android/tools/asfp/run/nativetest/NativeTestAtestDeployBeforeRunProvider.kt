/*
 * Adds a before-run step that deploys a native test with atest before a debug launch. executeTask
 * acts only for debug runs of device native-test configurations that name a module; otherwise it
 * returns true and the launch goes ahead untouched. It blocks on
 * NativeTestDebugLauncher.deployWithAtest for the deploy target's serial, then drops the cached
 * device library data for that serial. Cancellations pass through unchanged, while other failures
 * are reported and stop the launch.
 */
package com.android.tools.asfp.run.nativetest

import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.icons.AsfpIcons
import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.nativebinary.NativeBinaryArtifacts
import com.android.tools.idea.adblib.AdbLibService
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindowId
import java.util.concurrent.CancellationException
import javax.swing.Icon

class NativeTestAtestDeployBeforeRunProvider :
  BeforeRunTaskProvider<NativeTestAtestDeployBeforeRunTask>(), DumbAware {
  override fun getId(): Key<NativeTestAtestDeployBeforeRunTask> = NativeTestAtestDeployBeforeRunTask.ID

  override fun getName(): String = TASK_NAME

  override fun getIcon(): Icon = AsfpIcons.Logo

  override fun getTaskIcon(task: NativeTestAtestDeployBeforeRunTask): Icon = AsfpIcons.Logo

  /**
   * Only one task of this kind can be attached to a configuration.
   */
  override fun isSingleton() = true

  /**
   * Returning null keeps this step from being offered for configurations other than Soong test
   * ones.
   */
  override fun createTask(runConfiguration: RunConfiguration): NativeTestAtestDeployBeforeRunTask? {
    if (runConfiguration !is SoongTestRunConfiguration) return null
    return NativeTestAtestDeployBeforeRunTask()
  }

  override fun canExecuteTask(configuration: RunConfiguration, task: NativeTestAtestDeployBeforeRunTask): Boolean =
    configuration is SoongTestRunConfiguration

  override fun executeTask(
    context: DataContext,
    configuration: RunConfiguration,
    environment: ExecutionEnvironment,
    task: NativeTestAtestDeployBeforeRunTask,
  ): Boolean {
    if (configuration !is SoongTestRunConfiguration) return true
    // Each early return of true skips the deploy without blocking the launch: another executor, a
    // host machine, a kind other than a native test, or no module.
    if (environment.executor.id != ToolWindowId.DEBUG) return true
    if (configuration.machine != NativeTestMachine.DEVICE) return true
    val nativeTest = configuration.kind() as? ModuleKind.NativeTest ?: return true
    if (nativeTest.module == null) return true

    return try {
      val project = configuration.project
      val serial = SoongTestRunConfiguration.deployTargetSerial(project)
      // Waits on this thread for the suspend deploy to finish, while still letting a user
      // cancellation interrupt it.
      runBlockingMaybeCancellable {
        NativeTestDebugLauncher.getInstance(project).deployWithAtest(configuration, serial, environment.executionId)
      }
      // The deploy may have changed on-device libraries; a failure to invalidate is ignored.
      runCatching {
        NativeBinaryArtifacts.invalidateDeviceLibraryCache(AdbLibService.getSession(project), serial)
      }
      true
    } catch (e: ProcessCanceledException) {
      throw e
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // A failure that is not already an ExecutionException is wrapped, falling back to toString()
      // when it has no message; returning false aborts the run.
      ExecutionUtil.handleExecutionError(
        environment,
        e as? ExecutionException ?: ExecutionException(e.message ?: e.toString(), e),
      )
      false
    }
  }

  companion object {
    const val TASK_NAME = "Deploy with atest"
  }
}
