/*
 * Deploys a Soong app module to exactly one selected device and then starts it for a plain run or
 * for a debug session. Both paths resolve the module's package first, stop earlier sessions of
 * this configuration on that device, and deploy. Every later shell command goes to the device that
 * the deploy returns, wrapped so its output reaches a fresh console. Whether the app is persistent
 * or debuggable comes from DeviceFacts, which prefers the built APK's manifest over flags read
 * from the device. If any step throws, the console is disposed and the error is rethrown.
 */
package com.android.tools.asfp.run.app

import com.android.ddmlib.IDevice
import com.android.tools.asfp.debug.AsfpApplicationProjectContext
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.idea.execution.common.AndroidConfigurationExecutor
import com.android.tools.idea.execution.common.AndroidSessionInfo
import com.android.tools.idea.execution.common.ApplicationTerminator
import com.android.tools.idea.execution.common.getProcessHandlersForDevices
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.android.tools.idea.execution.common.debug.DebugSessionStarter
import com.android.tools.idea.execution.common.processhandler.AndroidProcessHandler
import com.android.tools.idea.execution.common.stats.RunStats
import com.android.tools.idea.run.DeviceFutures
import com.android.tools.idea.run.configuration.execution.createRunContentDescriptor
import com.android.tools.idea.run.configuration.execution.getDevices
import com.android.tools.idea.run.configuration.execution.println
import com.intellij.execution.ExecutionException
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * Runs and debugs a Soong app module on the one selected device: the module is deployed with
 * [AdeviceDeploy] under the configuration's lunch command, then launched, or launched waiting for the
 * debugger and attached to.
 *
 * A *persistent* app keeps running: a run brings it forward through its launcher activity instead of
 * terminating it, and a debug restarts it waiting for the debugger ([SoongAppRestart]).
 */
class SoongAppConfigurationExecutor(private val environment: ExecutionEnvironment, override val configuration: SoongTestRunConfiguration, private val deviceFutures: DeviceFutures) : AndroidConfigurationExecutor {

  private val project = environment.project

  override fun run(indicator: ProgressIndicator): RunContentDescriptor = runBlockingCancellable {
    val device = singleDevice(indicator)
    val app = readApp()
    // The stop action force-stops the package. The handler is bound to the target device only
    // after the launch has succeeded.
    val processHandler = AndroidProcessHandler(
      app.applicationId,
      { it.forceStop(app.applicationId) },
    )
    // The console is created before the try block, so the catch below can dispose it on any
    // failure.
    val console = createConsole()
    try {
      stopPreviousSessions(device)
      val target = deploy(device, app, console, indicator)
      val consoleTarget = DeviceShell.withConsole(target, console, indicator)
      if (DeviceFacts(app, consoleTarget).persistent) {
        // A persistent app keeps running: bring it forward if it has a launcher activity.
        val activity = SoongAppLauncher.componentOrNull(consoleTarget, app.facts, app.applicationId,
                                                        configuration.launchActivity)
        if (activity != null) {
          console.println("'${app.applicationId}' is persistent, so it keeps running; bringing it forward.")
          SoongAppLauncher.launch(consoleTarget, activity, false)
        }
        else {
          console.println("'${app.applicationId}' is persistent and has no launcher activity; the system keeps it running.")
        }
      }
      else {
        // A non-persistent app is killed on the deployed target before the new launch. If the kill
        // does not succeed, the run fails.
        if (!ApplicationTerminator(target, app.applicationId).killApp()) {
          throw ExecutionException("Couldn't terminate the previous instance of '${app.applicationId}'.")
        }
        SoongAppLauncher.launch(consoleTarget,
                                SoongAppLauncher.component(consoleTarget, app.facts, app.applicationId, configuration.launchActivity),
                                false)
      }
      // The target is registered with the handler and the session before the descriptor is built
      // around them.
      processHandler.addTargetDevice(target)
      AndroidSessionInfo.create(processHandler, listOf(target), app.applicationId)
      createRunContentDescriptor(processHandler, console, environment)
    }
    catch (e: Throwable) {
      // The console is registered with the project, so without this it would stay alive until the
      // project closes.
      Disposer.dispose(console)
      throw e
    }
  }

  override fun debug(indicator: ProgressIndicator): RunContentDescriptor? = runBlockingCancellable {
    val device = singleDevice(indicator)
    val app = readApp()
    val (debugger, debuggerState) = configuration.androidDebuggerContext.debuggerAndState()
    val console = createConsole()
    console.attachToProcess(NopProcessHandler())
    try {
      // Checked before the deploy, so a package that cannot be debugged fails early.
      val preflightShell = DeviceShell.withConsole(device, console, indicator)
      // This is null when there is no APK and the installed flags cannot be read. The second check
      // after the deploy handles that case.
      val debuggable = DeviceFacts(app, preflightShell).debuggable
      JdwpPreflight.check(preflightShell, app.applicationId, debuggable)
      stopPreviousSessions(device)
      val target = deploy(device, app, console, indicator)
      val consoleTarget = DeviceShell.withConsole(target, console, indicator)
      val facts = DeviceFacts(app, consoleTarget)
      // When the first check could not tell, check again against the deployed package.
      if (debuggable == null) {
        JdwpPreflight.check(consoleTarget, app.applicationId, facts.debuggable)
      }
      // Passed to the debug session starter, which receives a device and force-stops the package
      // on it.
      val requireEmpty: (IDevice) -> Unit = { it.forceStop(app.applicationId) }
      // This call passes true, so BRING_FORWARD is treated as impossible and raises an
      // IllegalStateException through error if it is ever chosen.
      when (SoongAppRestart.choose(facts.persistent, true)) {
        SoongAppRestart.BRING_FORWARD -> error("Debug never brings a persistent app forward")
        SoongAppRestart.RESTART -> {
          val activity = SoongAppLauncher.component(consoleTarget, app.facts, app.applicationId, configuration.launchActivity)
          // The launch passes true here, where run passes false, and the debugger then attaches to
          // the started process.
          SoongAppLauncher.launch(consoleTarget, activity, true)
          attachToWaitingProcess(target, app, debugger, debuggerState, requireEmpty, indicator, console)
        }
        SoongAppRestart.RESTART_WAITING_FOR_DEBUGGER -> {
          console.println("'${app.applicationId}' is persistent; restarting it to wait for the debugger.")
          // If attaching fails, the app is told to stop waiting for the debugger.
          val cancelTarget = DeviceShell.of(target)
          val packageName = app.applicationId
          SoongAppRestart.restartWaitingForDebugger(consoleTarget, packageName)
          try {
            attachToWaitingProcess(target, app, debugger, debuggerState, requireEmpty, indicator, console)
          }
          catch (e: Throwable) {
            // A failure during cleanup is added as suppressed, so the attach error is the one that
            // propagates.
            try {
              SoongAppRestart.cancelWaitForDebugger(cancelTarget, packageName)
            }
            catch (restoreFailure: Throwable) {
              e.addSuppressed(restoreFailure)
            }
            throw e
          }
        }
      }
    }
    catch (e: Throwable) {
      Disposer.dispose(console)
      throw e
    }
  }

  /**
   * The configured module and the package it installs.
   */
  private suspend fun readApp(): App {
    // A missing module name stops the run before any device work is done.
    val module = configuration.moduleName ?: throw ExecutionException("Module name must be specified.")
    // The module-info database is made ready before the module's facts are read.
    SoongModuleResolver.getInstance(project).moduleInfoDatabase.ensureDatabaseReady()
    val facts = SoongAppModule.readSmart(project, module)
    val applicationId = facts.applicationId
                        ?: throw ExecutionException("Cannot find the package of '$module': " +
                                                    "its APK is not built, and neither its AndroidManifest.xml nor its package_name property names one.")
    // The package is recorded in the run statistics only after it has been resolved.
    RunStats.from(environment).setPackage(applicationId)
    return App(module, applicationId, facts)
  }

  /**
   * Zero devices or several devices both fail. With two selected, for example, the message ends "2
   * are selected".
   */
  private suspend fun singleDevice(indicator: ProgressIndicator): IDevice {
    val devices = getDevices(environment, deviceFutures, indicator)
    return devices.singleOrNull()
           ?: throw ExecutionException("A Soong configuration runs on one device; ${devices.size} are selected.")
  }

  /**
   * Destroys the process handlers this run configuration already has on the device. With no run
   * settings, nothing is stopped.
   */
  private fun stopPreviousSessions(device: IDevice) {
    environment.runnerAndConfigurationSettings?.let { getProcessHandlersForDevices(it, project, listOf(device)) }
      ?.forEach { it.destroyProcess() }
  }

  /**
   * Deploys the module and returns the device it is active on afterwards.
   */
  private suspend fun deploy(device: IDevice, app: App, console: ConsoleView, indicator: ProgressIndicator): IDevice {
    // The product-out path is null when there is no sync state. The lunch command is taken from
    // the configuration.
    val adeviceDeploy = AdeviceDeploy(
      project,
      SoongSyncManager.getInstance(project).syncState?.androidProductOut,
      LunchCommandRunner.of(configuration),
      AdeviceDeploy.AdbDevices(device),
    )
    // The device that is returned may differ from the one passed in, and callers use the returned
    // one from then on.
    return adeviceDeploy.deploy(app.module, app.facts.installedApkDevicePath, device.serialNumber, console, indicator)
  }

  /**
   * The flags of one package on one connection, read at most once.
   */
  private class DeviceFacts(private val app: App, private val shell: DeviceShell) {
    // Read from the device only when there is no APK manifest to answer.
    private val installedFlags by lazy { PackageFlags.read(shell, app.applicationId) }

    // The APK's manifest answers first; the installed package's flags only when there is no APK.
    val persistent: Boolean
      get() = app.facts.apk?.persistent ?: installedFlags.orEmpty().contains(PackageFlags.PERSISTENT)

    /**
     * The APK answers when it exists. Otherwise the answer is null when the flags cannot be read.
     * For example, with no APK and installed flags containing only PERSISTENT, persistent is true
     * and debuggable is false.
     */
    val debuggable: Boolean?
      get() = app.facts.apk?.debuggable ?: installedFlags?.contains(PackageFlags.DEBUGGABLE)
  }

  /**
   * Holds the module name, its resolved package and its facts, and is read once per run or debug
   * call.
   */
  private class App(val module: String, val applicationId: String, val facts: SoongAppModule)

  /**
   * Attaches the configured debugger to the package's already-started process on the device. The
   * project context carries the package and module, and the debug session's run content descriptor
   * is returned.
   */
  private suspend fun attachToWaitingProcess(device: IDevice,
                                             app: App,
                                             debugger: AndroidDebugger<AndroidDebuggerState>,
                                             debuggerState: AndroidDebuggerState,
                                             requireEmpty: (IDevice) -> Unit,
                                             indicator: ProgressIndicator,
                                             console: ConsoleView): RunContentDescriptor {
    indicator.text = "Connecting debugger"
    return DebugSessionStarter
      .attachDebuggerToStartedProcess(device, AsfpApplicationProjectContext(project, app.applicationId, app.module), environment,
                                      debugger, debuggerState, requireEmpty, indicator, console)
      .runContentDescriptor
  }

  /**
   * The console is registered with the project, so it is disposed no later than the project even
   * when no failure disposes it first.
   */
  private fun createConsole(): ConsoleView {
    val console = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
    Disposer.register(project, console)
    return console
  }

}
