/*
 * Runs and debugs an Android instrumented test configuration on a Lume project system. Both run
 * and debug block cancellably on a suspend routine. The context it uses bundles the target
 * devices, one test-suite console, one result adapter per device serial number, the test task to
 * run and the module info. waitForDebuggerClient looks for a process waiting for a debugger, first
 * among current clients and then through an ADB client-change listener, for up to 15 minutes.
 * forceStopPackage stops an app over the shell and discards the output.
 */
package com.android.tools.idea.projectsystem.lume

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.Client
import com.android.ddmlib.ClientData
import com.android.ddmlib.IDevice
import com.android.ddmlib.IShellOutputReceiver
import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.stats.RunStats
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.lume.adapters.LumeGradleTestResultAdapter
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

class LumeAndroidTestRunConfigurationExecutor(
  private val env: ExecutionEnvironment,
) : AndroidConfigurationExecutor {

  /**
   * The run profile must be a LumeAndroidTestRunConfiguration; any other profile throws
   * ClassCastException when the executor is constructed.
   */
  override val configuration: LumeAndroidTestRunConfiguration = env.runProfile as LumeAndroidTestRunConfiguration

  /**
   * runBlockingCancellable holds the calling thread until the suspend routine returns, and
   * cancelling the progress indicator cancels that coroutine.
   */
  override fun run(indicator: ProgressIndicator): RunContentDescriptor = runBlockingCancellable {
    runAndroidTestRun(indicator)
  }

  override fun debug(indicator: ProgressIndicator): RunContentDescriptor = runBlockingCancellable {
    debugAndroidTestRun(indicator)
  }

  /**
   * Both apply-changes entry points just use the AndroidConfigurationExecutor defaults.
   */
  override fun applyChanges(indicator: ProgressIndicator): RunContentDescriptor {
    return super.applyChanges(indicator)
  }

  override fun applyCodeChanges(indicator: ProgressIndicator): RunContentDescriptor {
    return super.applyCodeChanges(indicator)
  }

  /**
   * adapters is keyed by device serial number, and each adapter reports into the shared console.
   */
  data class TestExecutionContext(
    val devices: List<IDevice>,
    val console: AndroidTestSuiteView,
    val adapters: Map<String, TaskOutputProcessorListener>,
    val testTasksToRun: List<TaskInfo>,
    val module: Module,
    val moduleInfo: SourceSetModuleInfo
  )

  /**
   * Each failed lookup below throws IllegalStateException through error(), before any device is
   * awaited.
   */
  private suspend fun prepareTestExecutionContext(indicator: ProgressIndicator): TestExecutionContext {
    val module = configuration.configurationModule.module
      ?: error("No module")
    val project = env.project
    val system = ProjectSystemUtil.getProjectSystem(project) as? LumeProjectSystem
      ?: error("Not a Lightbuild project")

    val moduleInfo = system.getModuleInfo(module) as? SourceSetModuleInfo
      ?: error("Not a source set module! ${module.name}")

    /**
     * Traced cases: with no test task the list is empty; with one, that task is run; with two or
     * more, the list is empty, so testTasksToRun never holds more than one task.
     */
    val testTasks = moduleInfo.taskInfoList.filter { it.isTest }

    // More than one test task is ambiguous, so none of them is run.
    val testTasksToRun = if (testTasks.count() > 1) {
      emptyList()
    } else {
      testTasks
    }

    /**
     * Copyable user data is checked first, and plain user data is only the fallback.
     */
    val deviceFutures = (env.getCopyableUserData(DeviceFutures.KEY)
      ?: env.getUserData(DeviceFutures.KEY)
      ?: error("No device selected for instrumented test. Please select a device in the target dropdown."))


    /**
     * Device waiting goes through the progress indicator and records into the run stats taken from
     * env.
     */
    val devices = ExecutionUtils.getDevices(deviceFutures, indicator, RunStats.from(env))

    /**
     * Console creation is switched onto the EDT dispatcher.
     */
    val console = withContext(Dispatchers.EDT){prepareTestExecutionContextConsole()}
    /**
     * associate keeps the last adapter if two devices share a serial number.
     */
    val adapters = devices.associate { it.serialNumber to LumeGradleTestResultAdapter(it, "Lightbuild Tests", console) }
    return TestExecutionContext(
      devices,
      console,
      adapters = adapters,
      testTasksToRun,
      module,
      moduleInfo,
    )
  }

  private suspend fun waitForDebuggerClient(
    device: IDevice,
    packageNameForDebug: String
  ): Client {
    // Fast path: a matching client that is already waiting returns without registering a listener.
    var client =  device.clients.find { it.clientData.processName == packageNameForDebug  && it.clientData.debuggerConnectionStatus == ClientData.DebuggerStatus.WAITING}
    if(client!= null){
      return client;
    }
    val foundDebuggableClient = CompletableDeferred<Client>()
    // The listener is global, so it filters by the debugger-status bit of the change mask, the
    // process name and this exact device.
    val clientChangeListener = AndroidDebugBridge.IClientChangeListener { foundClient, changeMask ->
      if (changeMask and Client.CHANGE_DEBUGGER_STATUS == Client.CHANGE_DEBUGGER_STATUS
        && foundClient.clientData.debuggerConnectionStatus == ClientData.DebuggerStatus.WAITING
        && (foundClient.clientData.processName == packageNameForDebug)
        && foundClient.device == device) {
        // complete returns false once the deferred is set, so a second match is ignored.
        foundDebuggableClient.complete(foundClient)
      }
    }
    AndroidDebugBridge.addClientChangeListener(clientChangeListener)
    // A client that started waiting between the first look and the registration is looked for again.
    device.clients.find { it.clientData.processName == packageNameForDebug  && it.clientData.debuggerConnectionStatus == ClientData.DebuggerStatus.WAITING}
      ?.let { foundDebuggableClient.complete(it) }
    client = try {
      // Timing out throws TimeoutCancellationException, which the catch below turns into an
      // ExecutionException like any other failure.
      withTimeout(15.minutes) {
        foundDebuggableClient.await()
      }
    } catch (e: Exception) {
      throw ExecutionException("Process $packageNameForDebug was not found or not waiting for debugger. Aborting session.")
    } finally {
      // The global listener is removed on every exit path, whether a client was found, the wait
      // timed out or the coroutine was cancelled.
      AndroidDebugBridge.removeClientChangeListener(clientChangeListener)
    }
    return client
  }

  private fun forceStopPackage(device: IDevice, packageName: String) {
    try {
      // This receiver drops all output and never asks to cancel the command.
      val receiver = object : IShellOutputReceiver {
        override fun addOutput(data: ByteArray, offset: Int, length: Int) {}
        override fun flush() {}
        override fun isCancelled(): Boolean = false
      }
      device.executeShellCommand("am force-stop $packageName", receiver)
    } catch (e: Exception) {
      // Failures are only printed and not rethrown, so the caller continues whether or not the
      // stop worked.
      e.printStackTrace()
    }
  }
}
