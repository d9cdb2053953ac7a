package com.android.tools.asfp.run.runners

import com.android.ddmlib.ClientData
import com.android.ddmlib.IDevice
import com.android.tools.asfp.run.app.DeviceShell
import com.android.tools.asfp.run.app.JdwpPreflight
import com.android.tools.asfp.run.app.PackageFlags
import com.android.tools.asfp.run.app.SoongAppModule
import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.android.tools.idea.execution.common.debug.DebugSessionStarter
import com.android.tools.idea.projectsystem.ApplicationProjectContext
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.runners.executeState
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promises

/**
 * Debug runner for the [ModuleKind.AndroidTest] run-configuration flavour.
 *
 * The test itself is run by atest in a cloned run configuration. In parallel the runner waits for
 * the process the test instruments to wait for a debugger on the selected device, and attaches to
 * it through the framework's own [DebugSessionStarter].
 */
open class SoongInstrumentationTestDebugRunner : ProgramRunner<RunnerSettings> {
  override fun getRunnerId(): String = RUNNER_ID

  /**
   * Only the debug executor, and only configurations whose runner kind is AndroidTest.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean =
    DefaultDebugExecutor.EXECUTOR_ID == executorId &&
      ((profile as? SoongTestRunConfiguration)?.runnerKind() == ModuleKind.AndroidTest::class)

  override fun execute(environment: ExecutionEnvironment) {
    // With no state there is nothing to run, and neither atest nor the wait is started.
    val testState = environment.state ?: return
    val project = environment.project
    ExecutionManager.getInstance(project).startRunProfile(environment) {
      val configuration =
        environment.runProfile as? SoongTestRunConfiguration
          ?: return@startRunProfile Promises.resolvedPromise()
      val moduleName = configuration.moduleName ?: return@startRunProfile Promises.resolvedPromise()

      // Clone the profile for the atest run with its before-run tasks cleared, so they are not
      // run a second time; they are restored once that run starts.
      val atestConfiguration = configuration.clone()
      val beforeRunTasks = atestConfiguration.beforeRunTasks
      atestConfiguration.beforeRunTasks = emptyList()

      // The atest run gets its own environment on the Run executor, carrying over the data
      // context and the execution target of the debug run.
      val atestEnvironment =
        ExecutionEnvironmentBuilder.create(DefaultRunExecutor.getRunExecutorInstance(), atestConfiguration)
          .dataContext(environment.dataContext)
          .target(environment.executionTarget)
          .build()

      val debugSession = AsyncPromise<RunContentDescriptor>()
      val scope = project.service<RunnerScope>()
      // Parented to the project service's job, so closing the project cancels the wait. Cancelling
      // debugJob also cancels waitJob, which is how the listener and onProcessed stop the wait.
      val debugJob = CoroutineScope(Dispatchers.IO + SupervisorJob(scope.cs.coroutineContext[Job]))

      // Carries the execution listener; disposed once the debug session settles, otherwise with
      // the project.
      val runDisposable = Disposable {}
      // Registered under the project so the listener goes away on project close even if the
      // session never settles.
      Disposer.register(project, runDisposable)

      val atestEnded = AtomicBoolean(false)
      // Set once, by the first settle without a session. It also stops atest from being started
      // later.
      val abandoned = AtomicBoolean(false)
      val atestHandler = AtomicReference<ProcessHandler>()

      // When the atest run ends, the wait is cancelled.
      project.messageBus
        .connect(runDisposable)
        .subscribe(
          ExecutionManager.EXECUTION_TOPIC,
          object : ExecutionListener {
            override fun processTerminated(
              executorId: String,
              env: ExecutionEnvironment,
              handler: ProcessHandler,
              exitCode: Int,
            ) {
              // Identity check on the cloned environment, so other runs ending in the project
              // never cancel this wait.
              if (env !== atestEnvironment) return
              atestEnded.set(true)
              debugJob.cancel()
            }
          },
        )

      // Settles the debug session without a descriptor. The first caller stops the atest run and
      // the test process, unless atest has already ended and no process is left waiting for a
      // debugger.
      fun settleWithoutSession(target: WaitTarget?, cause: Throwable) {
        // compareAndSet lets only the first caller abandon. Once atest has ended, stopping is only
        // worth doing if a test process is still stuck waiting for a debugger.
        if (abandoned.compareAndSet(false, true) && (!atestEnded.get() || isWaitingForDebugger(target))) {
          abandon(atestHandler.get(), target)
        }
        // Cancellation, whether from atest ending or the user, settles with a null descriptor
        // rather than an error.
        if (cause is CancellationException) debugSession.setResult(null) else debugSession.setError(cause)
      }

      val waitJob = debugJob.launch {
        var target: WaitTarget? = null
        try {
          target = waitTarget(project, moduleName)
          debugSession.setResult(waitAndAttach(environment, configuration, target))
        } catch (e: Throwable) {
          settleWithoutSession(target, e)
        }
      }.apply {
        invokeOnCompletion { cause ->
          // A wait that ended without settling the session settles it here.
          if (!debugSession.isDone) {
            // Runs when the job was cancelled before its body could catch anything, e.g. debugJob
            // cancelled early. Target is null here, so only the atest run is stopped and no
            // package is force-stopped.
            settleWithoutSession(null, cause ?: CancellationException())
          }
        }
      }

      // Tear the listener and the wait down together once the session has settled.
      debugSession.onProcessed {
        // onProcessed fires on both result and error, so the listener never outlives the session.
        Disposer.dispose(runDisposable)
        debugJob.cancel()
      }

      // Started only after the listener is subscribed, so the atest run cannot end unobserved.
      ExecutionManager.getInstance(project).startRunProfile(atestEnvironment) {
        // Restore the before-run tasks for the next run.
        atestConfiguration.beforeRunTasks = beforeRunTasks
        // The debug run was already abandoned: do not start atest at all.
        if (abandoned.get()) Promises.resolvedPromise(null) else {
          // executeState may run while abandon() still sees a null handler. The handler is stored
          // first and abandoned is checked again, so a run abandoned during startup is still
          // destroyed.
          val descriptor = executeState(testState, atestEnvironment, this@SoongInstrumentationTestDebugRunner)
          val handler = descriptor?.processHandler
          atestHandler.set(handler)
          // Abandoned while atest was starting: stop it here.
          if (abandoned.get() && handler != null) handler.destroyProcess()
          Promises.resolvedPromise(descriptor)
        }
      }
      // The debug run's content is the attached session, not the atest run's descriptor.
      debugSession
    }
  }

  /** Shell on [device] used for the package-flag read and the JDWP preflight. */
  protected open fun deviceShell(device: IDevice): DeviceShell = DeviceShell.of(device)

  /**
   * Stops the atest run and force-stops the test's process, ignoring failures from the device.
   */
  protected open fun abandon(atestHandler: ProcessHandler?, target: WaitTarget?) {
    atestHandler?.destroyProcess()
    // A failing force-stop is ignored, so destroying the atest handler is not undone by device
    // errors.
    target?.let { runCatching { it.device.forceStop(it.processPackage) } }
  }

  /**
   * Waits, under a cancellable background progress, for the test process to wait for a debugger
   * and attaches to it.
   */
  private suspend fun waitAndAttach(
    environment: ExecutionEnvironment,
    configuration: SoongTestRunConfiguration,
    target: WaitTarget,
  ): RunContentDescriptor {
    val project = environment.project
    val processPackage = target.processPackage
    val device = target.device
    val (debugger, debuggerState) = configuration.androidDebuggerContext.debuggerAndState()
    return withBackgroundProgress(project, "Waiting for $processPackage to start…", cancellable = true) {
      coroutineToIndicator { indicator ->
        runBlockingCancellable {
          attachDebugger(
            device = device,
            applicationContext =
              object : ApplicationProjectContext {
                override val applicationId: String = processPackage
              },
            environment = environment,
            debugger = debugger,
            debuggerState = debuggerState,
            destroyRunningProcess = { d -> d.forceStop(processPackage) },
            indicator = indicator,
            timeoutSeconds = WAIT_TIMEOUT_SECONDS,
            waitingProcessState = ClientData.DebuggerStatus.WAITING,
          )
        }
      }
    }
  }

  /** True when the device runs the test process and it is waiting for a debugger. */
  private fun isWaitingForDebugger(target: WaitTarget?): Boolean {
    if (target == null) return false
    // A null client list counts as not waiting.
    return target.device.clients?.any { client ->
      client.clientData?.packageName == target.processPackage &&
        client.clientData?.debuggerConnectionStatus == ClientData.DebuggerStatus.WAITING
    } == true
  }

  /** The device and the process a debug run waits on. */
  protected class WaitTarget(val device: IDevice, val processPackage: String, val moduleName: String = "")

  /** Attaches the debugger to the already started process through [DebugSessionStarter]. */
  protected open suspend fun attachDebugger(
    device: IDevice,
    applicationContext: ApplicationProjectContext,
    environment: ExecutionEnvironment,
    debugger: AndroidDebugger<AndroidDebuggerState>,
    debuggerState: AndroidDebuggerState,
    destroyRunningProcess: (IDevice) -> Unit,
    indicator: ProgressIndicator,
    timeoutSeconds: Long,
    waitingProcessState: ClientData.DebuggerStatus,
  ): RunContentDescriptor =
    DebugSessionStarter.attachDebuggerToStartedProcess(
      device,
      applicationContext,
      environment,
      debugger,
      debuggerState,
      destroyRunningProcess,
      indicator,
      null,
      timeoutSeconds,
      waitingProcessState,
    ).runContentDescriptor

  /**
   * Resolves the device the test will run on and the process it instruments, and checks that the
   * process can be debugged.
   */
  private suspend fun waitTarget(project: Project, moduleName: String): WaitTarget {
    val testModule = SoongAppModule.readSmart(project, moduleName, "android_test")
    val processPackage =
      testModule.processPackage
        ?: throw ExecutionException(
          "Cannot debug '${moduleName}': its AndroidManifest.xml names neither the package it instruments nor its own package."
        )

    // The APK's manifest only answers for the process when it is the APK's own package.
    val apkDebuggable = testModule.apk?.takeIf { it.applicationId == processPackage }?.debuggable
    val device = selectedDevice(project)
    val shell = deviceShell(device)
    // Fall back to the package flags on the device when the manifest gives no answer.
    val packageDebuggable = apkDebuggable ?: PackageFlags.read(shell, processPackage)?.let { it.contains("DEBUGGABLE") }
    JdwpPreflight.check(shell, processPackage, packageDebuggable)
    return WaitTarget(device, processPackage, moduleName)
  }

  /** The device the run configuration deploys to. */
  protected open fun selectedDevice(project: Project): IDevice =
    SoongTestRunConfiguration.deployTargetDevice(project)

  /**
   * Project-level service whose injected scope ends with the project.
   */
  @Service(Service.Level.PROJECT)
  private class RunnerScope(val cs: CoroutineScope)

  companion object {
    const val RUNNER_ID = "SoongInstrumentationTestDebugRunner"
    // 30 × 60 = 1800 seconds, i.e. thirty minutes.
    const val WAIT_TIMEOUT_SECONDS = 30L * 60L
  }
}
