/*
 * Runs or debugs an instrumented test run configuration in a Lightbuild project. run and debug
 * each block cancellably on a suspending helper that receives this executor.
 * prepareTestExecutionContext resolves the module, its one test task, the chosen devices, a
 * console and one result adapter per device serial, and bundles them into a TestExecutionContext.
 * waitForDebuggerClient suspends until a matching process on the device is waiting for a debugger.
 * forceStopPackage stops a package with a shell command and drops the output.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.Client
import com.android.ddmlib.ClientData
import com.android.ddmlib.IDevice
import com.android.ddmlib.IShellOutputReceiver
import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.stats.RunStats
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.lightbuild.adapters.LightbuildGradleTestResultAdapter
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.run.configuration.execution.ExecutionUtils
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.android.tools.utp.TaskOutputProcessorListener
import com.intellij.execution.ExecutionException
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.application.EDT
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.runBlockingCancellable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.TaskInfo
import kotlin.time.Duration.Companion.minutes

class LightbuildAndroidTestRunConfigurationExecutor(
  private val env: ExecutionEnvironment
) : AndroidConfigurationExecutor {

  /**
   * The cast throws ClassCastException if the environment's run profile is any other type.
   */
  override val configuration = env.runProfile as LightbuildAndroidTestRunConfiguration

  override fun run(indicator: ProgressIndicator): RunContentDescriptor {
    // Blocks the calling thread until runTests returns, while keeping the work cancellable.
    return runBlockingCancellable {
      runTests(this@LightbuildAndroidTestRunConfigurationExecutor, indicator)
    }
  }

  override fun debug(indicator: ProgressIndicator): RunContentDescriptor {
    return runBlockingCancellable {
      debugTests(this@LightbuildAndroidTestRunConfigurationExecutor, indicator)
    }
  }

  /**
   * Holds everything a test run needs, resolved once so the run and debug paths share it; adapters
   * is keyed by device serial.
   */
  internal data class TestExecutionContext(
    val devices: List<IDevice>,
    val console: AndroidTestSuiteView,
    val adapters: Map<String, TaskOutputProcessorListener>, // Map of Device Serial -> Adapter
    val testTaskToRun: TaskInfo,
    val module: Module,
    val moduleInfo: SourceSetModuleInfo,
  )

  internal suspend fun prepareTestExecutionContext(indicator: ProgressIndicator): TestExecutionContext {
    val module = configuration.configurationModule.module ?: throw IllegalStateException("No module")
    val project = env.project

    val projectSystem = ProjectSystemUtil.getProjectSystem(project) as? LightbuildProjectSystem ?: throw IllegalStateException("Not a Lightbuild project")
    val moduleInfo = projectSystem.getModuleInfo(module)

    val sourceSetModuleInfo = moduleInfo as? SourceSetModuleInfo ?: throw IllegalStateException("Not a source set module! ${module.name}")

    /**
     * singleOrNull returns null both when no task is a test and when two or more are, so either
     * case throws this same exception.
     */
    val testTaskToRun = sourceSetModuleInfo.taskInfoList.singleOrNull { it.isTest }
      ?: throw IllegalStateException("Can only run a single task")

    /**
     * The copyable user data is checked before the plain user data; an exception is thrown only if
     * neither holds DeviceFutures.
     */
    val deviceFutures = env.getCopyableUserData(DeviceFutures.KEY) ?: env.getUserData(DeviceFutures.KEY)
    ?: throw IllegalStateException("No device selected for instrumented test. Please select a device in the target dropdown.")
    val stats = RunStats.from(env)
    val devices = ExecutionUtils.getDevices(deviceFutures, indicator, stats)

    /**
     * The console is built on the EDT because it is a UI component.
     */
    val console = withContext(Dispatchers.EDT) { prepareConsole(this@LightbuildAndroidTestRunConfigurationExecutor) }

    /**
     * If two devices report the same serial, associate keeps only the adapter for the later
     * device.
     */
    val adapters = devices.associate {
      it.serialNumber to LightbuildGradleTestResultAdapter(
        it,
        "Lightbuild Tests",
        console
      )
    }

    return TestExecutionContext(devices, console, adapters, testTaskToRun, module, sourceSetModuleInfo)
  }

  internal suspend fun waitForDebuggerClient(device: IDevice, packageNameForDebug: String): Client {
    val deferredClient = CompletableDeferred<Client>()
    // Reacts only to debugger-status changes. The process name, WAITING status and device must all
    // match before the deferred is completed.
    val listener = AndroidDebugBridge.IClientChangeListener { client, changeMask ->
      if ((changeMask and Client.CHANGE_DEBUGGER_STATUS) == Client.CHANGE_DEBUGGER_STATUS) {
        if (client.clientData.debuggerConnectionStatus == ClientData.DebuggerStatus.WAITING &&
            client.clientData.processName == packageNameForDebug &&
            client.device == device) {
          deferredClient.complete(client)
        }
      }
    }
    // The listener is registered before existing clients are scanned, so a client that starts
    // waiting during the scan is not missed. A second complete on the deferred has no effect, so
    // the first match wins.
    AndroidDebugBridge.addClientChangeListener(listener)

    val existingClient = device.clients.firstOrNull {
      it.clientData.processName == packageNameForDebug &&
      it.clientData.debuggerConnectionStatus == ClientData.DebuggerStatus.WAITING
    }

    if (existingClient != null) {
      deferredClient.complete(existingClient)
    }

    // Any exception during the wait, including the 15-minute timeout, is rethrown as an
    // ExecutionException.
    return try {
      withTimeout(15.minutes) { deferredClient.await() }
    } catch (e: Exception) {
      throw ExecutionException("Process $packageNameForDebug was not found or not waiting for debugger. Aborting session.")
    } finally {
      // The listener is removed on every path, so it does not outlive this wait.
      AndroidDebugBridge.removeClientChangeListener(listener)
    }
  }

  /**
   * A failure is printed and not rethrown, so the caller goes on regardless.
   */
  internal fun forceStopPackage(device: IDevice, packageName: String) {
    try {
      // The command output is not needed, so it is discarded.
      device.executeShellCommand("am force-stop $packageName", object : IShellOutputReceiver {
        override fun addOutput(data: ByteArray?, offset: Int, length: Int) {}
        override fun flush() {}
        override fun isCancelled(): Boolean = false
      })
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
