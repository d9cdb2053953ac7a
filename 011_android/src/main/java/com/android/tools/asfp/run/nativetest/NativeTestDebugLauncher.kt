/*
 * Starts lldb-dap debug sessions for Soong native test modules, on the host or on a device, and
 * keeps the device in step with each session. deployWithAtest runs first, when it runs at all: it
 * has atest prepare the device and files the result in a map keyed by execution id. launch then
 * removes that entry and runs start on the project scope. start chooses the host path or the
 * device path. The device path either pushes the binary while lldb-server is staged, or reuses the
 * atest deployment. Every failure path, and the end of each device session, restores the device on
 * an application-level scope. Entries that no launch takes are undone by abandon, from an
 * execution listener or from dispose.
 */
package com.android.tools.asfp.run.nativetest

import androidx.compose.runtime.internal.StabilityInferred
import com.android.adblib.AdbSession
import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.run.dapRegistry
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.core.session.DapSessionSpec
import com.android.altlang.dap.core.session.DapSessions
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor
import com.android.altlang.dap.lldbbuiltin.LldbServerStaging
import com.android.altlang.dap.targets.DapResolvedTarget
import com.android.altlang.dap.targets.DapTargets
import com.android.altlang.lldb.LldbPathMapper
import com.android.tools.asfp.debug.dap.soong.NativeTestDeviceArch
import com.android.tools.asfp.debug.dap.soong.NativeTestLanguage
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.nativebinary.NativeBinaryDebugLauncher
import com.android.tools.asfp.soong.build.SoongCommandTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.android.tools.idea.adblib.AdbLibApplicationService
import com.android.tools.idea.adblib.AdbLibService
import com.google.common.annotations.VisibleForTesting
import com.intellij.execution.CommandLineUtil
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.RunCanceledByUserException
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.messages.SimpleMessageBusConnection
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XSessionStartedResult
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Debugs a Soong-built native test module with lldb-dap, on the host or on a connected device.
 *
 * On a device the test binary is either pushed, or run in the device state that atest prepared
 * through [deployWithAtest]; the device is restored when the session ends.
 */
@Service(Service.Level.PROJECT)
@StabilityInferred(parameters = 0)
class NativeTestDebugLauncher(private val project: Project, private val scope: CoroutineScope) :
  Disposable {

  /** Deployments from [deployWithAtest], keyed by execution id, until the launch for it takes them. */
  private val deployments = ConcurrentHashMap<Long, NativeTestDeployment>()

  /**
   * Supplies the project's adb session for describing the device, deploying to it and staging
   * lldb-server; tests can replace it.
   */
  @VisibleForTesting
  internal var projectAdbSession: () -> AdbSession = { AdbLibService.getSession(project) }

  /**
   * Supplies the application-level adb session used by every restoration and passed to staging, so
   * that device clean-up does not depend on the project's session.
   */
  @VisibleForTesting
  internal var restoringAdbSession: () -> AdbSession = {
    AdbLibApplicationService.getInstance().session
  }

  /**
   * Runs one atest command line and returns its collected output; NativeTestPreparer calls it
   * during deployWithAtest.
   */
  @VisibleForTesting
  internal var atestRunner: suspend (SoongTestRunConfiguration, NativeTestModule, String) -> String =
    { configuration, module, command ->
      runAtest(configuration, module, command)
    }

  /** Puts [projectAdbSession], [restoringAdbSession] and [atestRunner] back to their defaults. */
  @VisibleForTesting
  internal fun resetHooksForTest() {
    // Repeats the initializers exactly, so a test that swapped a hook leaves the service as it was
    // built.
    projectAdbSession = { AdbLibService.getSession(project) }
    restoringAdbSession = { AdbLibApplicationService.getInstance().session }
    atestRunner = { configuration, module, command -> runAtest(configuration, module, command) }
  }

  /**
   * Starts the debug session for [configuration]. [deviceSerial] picks the target of a
   * [NativeTestMachine.DEVICE] launch and is ignored for [NativeTestMachine.HOST]. [executionId]
   * finds a deployment that [deployWithAtest] prepared beforehand.
   */
  fun launch(
    configuration: SoongTestRunConfiguration,
    deviceSerial: String?,
    executionId: Long,
  ): Promise<RunContentDescriptor> {
    // Removing the entry gives the launch sole ownership of the deployment: a later abandon for
    // this id finds nothing and cannot undo a device state that the session is using.
    val deployment = deployments.remove(executionId)
    // From here the session, not the execution listener, is responsible for restoring the device.
    deployment?.launchWatch?.disconnect()
    val result = object : AsyncPromise<RunContentDescriptor>() {}
    scope.launch {
      try {
        // start suspends until the debug session has started, and the promise then resolves to
        // that session's descriptor.
        result.setResult(start(configuration, deviceSerial, deployment).runContentDescriptor)
      } catch (throwable: Throwable) {
        // Cancellation is reported to the platform as a user cancel. It is rethrown so that the
        // coroutine still ends as cancelled.
        result.setError(if (throwable is CancellationException) RunCanceledByUserException() else throwable)
        if (throwable is CancellationException) throw throwable
      }
    }
    return result
  }

  /**
   * Has atest prepare [configuration]'s module on the device [serial] and keeps the deployment for
   * the launch of [executionId]. A deployment that it replaces is undone.
   */
  suspend fun deployWithAtest(
    configuration: SoongTestRunConfiguration,
    serial: String,
    executionId: Long,
  ) {
    // Fails with ExecutionException before any device work when no module is set or the module is
    // not a native test.
    val module = findModule(configuration)
    val deployer = NativeTestDeployer(projectAdbSession())
    // The resolved arch supplies the ABI that atest prepares for; launch later checks that it has
    // not changed.
    val target = resolveOnDevice(deployer, configuration, module, serial)
    // SELinux state is read before atest runs, so the teardown can later put back what atest may
    // change.
    val enforcing = deployer.isSeLinuxEnforcing(serial)
    val prepared =
      try {
        NativeTestPreparer { atestRunner(configuration, module, it) }
          .prepare(module.name, serial, target.arch.abi, configuration.commandArgs)
      } catch (throwable: Throwable) {
        // No teardown is known yet, so the restore runs with an empty command list.
        restoreInBackground(serial, module, emptyList())
        throw throwable
      }
    // The connection is tied to scope, so it goes away together with the project service.
    val watch = project.messageBus.connect(scope)
    val deployment = NativeTestDeployment(serial, target.arch.abi, prepared, enforcing, module, watch)
    // put returns any deployment already filed for this execution id. That older deployment stops
    // listening and is undone, so only the newest one stays on the device.
    deployments.put(executionId, deployment)?.let {
      it.launchWatch.disconnect()
      undo(it)
    }
    // The subscription is made after the put, so the listener's abandon always finds the entry
    // unless launch has taken it.
    watch.subscribe(
      ExecutionManager.EXECUTION_TOPIC,
      object : ExecutionListener {
        // An execution that never starts leaves its prepared device state unused, so that state is
        // undone.
        override fun processNotStarted(executorId: String, env: ExecutionEnvironment) {
          if (env.executionId == executionId) abandon(executionId)
        }

        // If the run ends before launch took the deployment, the device is restored here.
        override fun processTerminated(
          executorId: String,
          env: ExecutionEnvironment,
          handler: ProcessHandler,
          exitCode: Int,
        ) {
          if (env.executionId == executionId) abandon(executionId)
        }
      },
    )
  }

  override fun dispose() {
    // Iterates over a copy of the keys, because abandon removes entries from the map.
    for (executionId in deployments.keys.toList()) abandon(executionId)
  }

  internal fun abandon(executionId: Long) {
    // The remove makes abandon idempotent: only the first caller for an id undoes that deployment.
    val deployment = deployments.remove(executionId) ?: return
    deployment.launchWatch.disconnect()
    undo(deployment)
  }

  private fun undo(deployment: NativeTestDeployment) {
    // The teardown is derived from the preparers atest recorded and from the SELinux state seen
    // before preparation.
    val teardown = NativeTestTeardown.of(deployment.prepared.configuration.preparers, deployment.seLinuxWasEnforcing)
    restoreInBackground(deployment.serial, deployment.module, teardown.commands)
  }

  /**
   * Wraps steps that run before startOnDevice takes over restoring. When such a step fails, the
   * atest deployment is undone and the original error is rethrown unchanged.
   */
  private inline fun <T> undoingOnFailure(deployment: NativeTestDeployment?, block: () -> T): T =
    try {
      block()
    } catch (throwable: Throwable) {
      deployment?.let(::undo)
      throw throwable
    }

  private suspend fun start(
    configuration: SoongTestRunConfiguration,
    deviceSerial: String?,
    deployment: NativeTestDeployment?,
  ): XSessionStartedResult {
    // A missing module still undoes a deployment that was taken from the map.
    val module = undoingOnFailure(deployment) { findModule(configuration) }
    return when (configuration.machine) {
      // A host run uses no deployment, so one left over for this execution is undone.
      NativeTestMachine.HOST -> {
        // A host run never touches the device, so a deployment prepared for this execution would
        // otherwise stay on it.
        deployment?.let(::undo)
        startOnHost(configuration, module)
      }
      NativeTestMachine.DEVICE -> {
        // A device launch without a serial fails, and any atest deployment is undone.
        val serial = undoingOnFailure(deployment) { deviceSerial ?: throw ExecutionException("No device is selected.") }
        startOnDevice(configuration, module, serial, deployment)
      }
    }
  }

  private suspend fun findModule(configuration: SoongTestRunConfiguration): NativeTestModule {
    val moduleName = configuration.moduleName ?: throw ExecutionException("No module is set.")
    // The module lookup reads the project model, so it runs inside a read action.
    return readAction { NativeTestModule.find(project, moduleName) }
      ?: throw ExecutionException("'$moduleName' is not a native test module.")
  }

  internal suspend fun startOnHost(
    configuration: SoongTestRunConfiguration,
    module: NativeTestModule,
  ): XSessionStartedResult {
    // lldbServer is read only to check that it is available. Its IllegalStateException message
    // becomes the run's error before any target resolution.
    try {
      service<LldbPathMapper>().lldbServer
    } catch (e: IllegalStateException) {
      throw ExecutionException(e.message, e)
    }
    // Only the selection's axis values reach resolve; resolve builds its own selection from them.
    val selection =
      NativeTestSelection(module.name, configuration.machine, configuration.filter).toDap()
    val resolved = resolve(selection.axisValues, module)
    val adapter = LldbBuiltinAdapterDescriptor()
    val target =
      DapRequestTarget.Launch(
        resolved.cwd.orEmpty(),
        true,
        module.language.profileId,
        DapExecutionPlatform.localHost(),
      )
    // Request arguments combine the adapter's defaults for the target, the resolved arguments in
    // the adapter's dialect and the configuration's template. The configured program arguments are
    // appended afterwards.
    val args =
      DapSessions.effectiveRequestArgs(
          adapter,
          target,
          resolved.requestArgsFor(adapter.requestDialect),
          configuration.requestTemplate(),
        )
        .apply { NativeTestLaunchArgs.appendProgramArgs(this, configuration.programArgs) }
    // The run configuration's environment variables are added to the string entries of the resolved
    // environment.
    if (configuration.programEnvironment.vars.isNotEmpty()) {
      // Only string-to-string entries survive, and configured variables win on name clashes. For
      // example, env {A=1, B=<non-string>} with vars {A=2, C=3} becomes {A=2, C=3}.
      val entries =
        (args["env"] as? Map<*, *>)
          ?.entries
          ?.mapNotNull { (name, value) -> if (name is String && value is String) name to value else null }
          .orEmpty()
      args["env"] = entries.toMap() + configuration.programEnvironment.vars
    }
    // The session name marks host runs, for example "foo_test (host)".
    return startSession(adapter, module, target, args, "${module.name} (host)")
  }

  private suspend fun startOnDevice(
    configuration: SoongTestRunConfiguration,
    module: NativeTestModule,
    serial: String,
    deployment: NativeTestDeployment?,
  ): XSessionStartedResult {
    // A single project session serves describing, pushing and staging on this path.
    val session = projectAdbSession()
    val deployer = NativeTestDeployer(session)
    // These steps fail before anything is pushed or staged, so only an atest deployment needs
    // undoing.
    val target = undoingOnFailure(deployment) { resolveOnDevice(deployer, configuration, module, serial) }
    val symbolFile =
      undoingOnFailure(deployment) {
        target.resolved.artifact?.symbolFile
          ?: throw ExecutionException("No symbol file was resolved for '${module.name}'.")
      }

    // Without a deployment from atest, the binary is pushed while lldb-server is staged.
    val pushed = AtomicBoolean()
    // Destructures the invocation together with the staged lldb-server from whichever path ran.
    val (invocation, stagedServer) =
      if (deployment == null) {
        val pushDeployment: suspend () -> DeviceInvocation = {
          push(deployer, target, module).also { pushed.set(true) }
        }
        try {
          // The push and the lldb-server staging run concurrently. The last callback unstages a
          // staged server in the background.
          NativeBinaryDebugLauncher.deployAndStageConcurrently(
            pushDeployment,
            {
              LldbServerStaging.stageForLaunch(
                session,
                restoringAdbSession(),
                target.platform,
                module.name,
                target.device.apiLevel,
                target.device.abis,
                null,
              )
            },
            { it.unstageInBackground() },
          )
        } catch (throwable: Throwable) {
          // The device is restored only if the push had completed; a push that itself failed has
          // already restored the device inside push.
          if (pushed.get()) restoreInBackground(serial, module, emptyList())
          throw throwable
        }
      } else {
        // useAtestDeployment restores the device itself if it fails, so no guard is needed around
        // this call.
        val invocation = useAtestDeployment(deployer, target, configuration, module, deployment)
        val staged =
          try {
            LldbServerStaging.stageForLaunch(
              session,
              restoringAdbSession(),
              target.platform,
              module.name,
              target.device.apiLevel,
              target.device.abis,
              null,
            )
          } catch (throwable: Throwable) {
            // The server was not staged, so only the preparation must be undone.
            restoreInBackground(serial, module, invocation.restoreCommands)
            throw throwable
          }
        // Pairs the invocation with the staged server so that both branches yield the same shape.
        invocation to staged
      }

    // Failures from here on happen after staging, so the catch both unstages the server and
    // restores the device.
    val started =
      try {
        val adapter = LldbBuiltinAdapterDescriptor()
        val requestTarget =
          DapRequestTarget.Launch(
            invocation.workingDirectory,
            true,
            module.language.profileId,
            stagedServer.platform,
          )
        val args =
          DapSessions.effectiveRequestArgs(
            adapter,
            requestTarget,
            target.resolved.requestArgsFor(adapter.requestDialect),
            configuration.requestTemplate(),
          )
        // Configured variables override the invocation's own environment on the same names. For a
        // pushed binary that environment is only LD_LIBRARY_PATH.
        NativeTestLaunchArgs.applyDeviceInvocation(
          args,
          symbolFile,
          invocation.program,
          invocation.workingDirectory,
          invocation.environment + configuration.programEnvironment.vars,
          invocation.args,
          configuration.programArgs,
        )
        startSession(adapter, module, requestTarget, args, "${module.name} ($serial)")
      } catch (throwable: Throwable) {
        stagedServer.unstageInBackground()
        restoreInBackground(serial, module, invocation.restoreCommands)
        throw throwable
      }
    // The staged server is bound to the session only after the session has started successfully.
    stagedServer.bindToSession(started.session)
    started.session.addSessionListener(
      object : XDebugSessionListener {
        // Each stopped session restores the device. A pushed binary has no restore commands, so
        // restore still runs, with the module and an empty list.
        override fun sessionStopped() = restoreInBackground(serial, module, invocation.restoreCommands)
      }
    )
    return started
  }

  private suspend fun resolveOnDevice(
    deployer: NativeTestDeployer,
    configuration: SoongTestRunConfiguration,
    module: NativeTestModule,
    serial: String,
  ): DeviceTarget {
    // The device description supplies the ABIs, API level and serial used for resolution and
    // staging.
    val device = deployer.describe(serial)
    // The device's ABIs and serial narrow the resolution to that device.
    val selection =
      NativeTestSelection(module.name, configuration.machine, configuration.filter).toDap()
    // For example, ABIs [arm64-v8a, armeabi-v7a] on serial S add deviceAbis=arm64-v8a,armeabi-v7a
    // and deviceId=S.
    val axisValues =
      selection.axisValues +
        mapOf("deviceAbis" to device.abis.joinToString(","), "deviceId" to serial)
    val resolved = resolve(axisValues, module)
    // A resolution that does not land on a device platform cannot be launched on this path.
    val platform = resolved.platform as? DapExecutionPlatform.Device
      ?: throw ExecutionException("Expected a device platform for '${module.name}'.")
    // The device arch must map to an arch that Soong builds tests for, or the launch fails.
    val arch =
      NativeTestDeviceArch.fromDapArch(platform.arch)
        ?: throw ExecutionException("Soong builds no tests for arch '${platform.arch}' of device $serial.")
    return DeviceTarget(device, resolved, platform, arch)
  }

  /** Deploys the binary built for this run and describes the invocation that runs it there. */
  private suspend fun push(
    deployer: NativeTestDeployer,
    target: DeviceTarget,
    module: NativeTestModule,
  ): DeviceInvocation {
    // The product output directory locates the files NativeTestArtifacts deploys alongside the
    // binary.
    val productOut =
      SoongSyncManager.getInstance(project).syncState?.androidProductOut
        ?: throw ExecutionException("The project is not synced.")
    val binary =
      target.resolved.artifact?.localPath
        ?: throw ExecutionException("No test binary was resolved for '${module.name}'.")
    // The directory depends on the module name and arch, and it doubles as the library path for
    // the pushed binary.
    val workingDirectory = NativeTestArtifacts.deviceRemoteDir(module.name, target.arch)
    val program =
      try {
        // A failed deploy restores the device with no commands before the error is passed on.
        deployer.deploy(target.device, target.arch, module, NativeTestArtifacts(productOut), binary)
      } catch (throwable: Throwable) {
        restoreInBackground(target.device.serial, module, emptyList())
        throw throwable
      }
    // A pushed binary runs with no extra arguments and adds no restore commands.
    return DeviceInvocation(
      program,
      workingDirectory,
      mapOf(LD_LIBRARY_PATH to workingDirectory),
      args = null,
      restoreCommands = emptyList(),
    )
  }

  /** Debugs the test in the device state that atest prepared in [deployment]. */
  private suspend fun useAtestDeployment(
    deployer: NativeTestDeployer,
    target: DeviceTarget,
    configuration: SoongTestRunConfiguration,
    module: NativeTestModule,
    deployment: NativeTestDeployment,
  ): DeviceInvocation {
    val prepared = deployment.prepared
    val teardown = NativeTestTeardown.of(prepared.configuration.preparers, deployment.seLinuxWasEnforcing)
    // Grows by the invocation's clean-up once that is known.
    var restoreCommands = teardown.commands
    try {
      // The deployment must match the serial and ABI that were just resolved. A mismatch fails the
      // launch, and the catch below restores the device.
      if (deployment.serial != target.device.serial || deployment.abi != target.arch.abi) {
        throw ExecutionException(
          "atest prepared '${module.name}' for ${deployment.abi} on ${deployment.serial}, " +
            "but the debugger launches it for ${target.arch.abi} on ${target.device.serial}."
        )
      }
      // The 64-bit flag holds only when the arch's native test directory is nativetest64.
      val invocation =
      NativeTestInvocation.of(
        prepared.runner,
        prepared.test,
        prepared.binary(module.name),
        target.arch.nativeTestDir == NATIVE_TEST_64,
        configuration.filter,
      )
      // The invocation's own clean-up runs before the preparers' teardown, reversing the order of
      // setup.
      restoreCommands = invocation.cleanUpCommands + teardown.commands
      // The command line is shown in the console before the setup commands change the device.
      report(module, prepared, invocation, teardown)
      // Setup commands run after the restore list is complete, so a failure here restores
      // everything they may have changed.
      deployer.runAll(deployment.serial, invocation.setUpCommands)
      return DeviceInvocation(
        invocation.program,
        invocation.workingDirectory,
        invocation.environment,
        invocation.args,
        restoreCommands,
      )
    } catch (throwable: Throwable) {
      restoreInBackground(deployment.serial, module, restoreCommands)
      throw throwable
    }
  }

  internal suspend fun runAtest(
    configuration: SoongTestRunConfiguration,
    module: NativeTestModule,
    command: String,
  ): String {
    // StringBuffer synchronizes its appends, because output events arrive through the listener
    // while the task runs.
    val output = StringBuffer()
    // Collects atest's output for the caller.
    val collector =
      object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          output.append(event.text)
        }
      }
    // atest runs with the configuration's environment and its inherit setting.
    val task =
      SoongCommandTask(
        project,
        listOf(command),
        configuration.environmentVariables.vars,
        configuration.environmentVariables.shouldInheritFromConfig,
      )
    // await suspends until the Soong task finishes. The console shows the command that was run.
    val result =
      SoongExecutionManager.getInstance(project)
        .execute(
          task,
          SoongBuildConsoleView.getInstance(project),
          "Preparing ${module.name}",
          "Preparing ${module.name} on the device with atest to debug it...\n$command\n",
          listOf(collector),
        )
        .await()
    // Only SUCCESS returns the output. BUSY means another Soong task holds the executor; any other
    // status points the user to the console.
    return when (result.status) {
      TaskStatus.SUCCESS -> output.toString()
      TaskStatus.BUSY ->
        throw ExecutionException("Could not prepare '${module.name}' while another Soong task is running.")
      // atest's own message is in the Soong Build console.
      else ->
        throw ExecutionException("atest could not prepare '${module.name}' on the device. See the Soong Build console.")
    }
  }

  private fun report(
    module: NativeTestModule,
    prepared: PreparedNativeTest,
    invocation: NativeTestInvocation,
    teardown: NativeTestTeardown,
  ) {
    val console = SoongBuildConsoleView.getInstance(project)
    // Each variable is printed as NAME=value with POSIX quoting, so {A=x y} prints A='x y'.
    val environment =
      invocation.environment.entries.joinToString(" ") { (name, value) ->
        "$name=${CommandLineUtil.posixQuote(value)}"
      }
    val command = (listOf(invocation.program) + invocation.args).joinToString(" ") { CommandLineUtil.posixQuote(it) }
    console.print("\nDebugging in ${invocation.workingDirectory}: $environment $command".trimEnd())
    // Zero collected tests is only a warning; the debug session still starts.
    if (prepared.collectedTests == 0) console.printErr("atest collected no tests from '${module.name}'.")
    // run-test-as is not honoured under the debugger, and the console says so.
    invocation.runAs?.let {
      console.printErr("atest runs '${module.name}' as '$it' (run-test-as); under the debugger it runs as lldb-server's user.")
    }
    // Lists the changes that the computed teardown cannot undo.
    if (teardown.unrestored.isNotEmpty()) {
      console.printErr(
        "After debugging, the device keeps the changes of ${teardown.unrestored.joinToString()}, " +
          "which atest would undo."
      )
    }
  }

  private suspend fun resolve(
    axisValues: Map<String, String>,
    module: NativeTestModule,
  ): DapResolvedTarget {
    // Machine and filter in this selection are placeholders; the axis values replace them, so the
    // caller's values decide the resolution.
    val selection =
      NativeTestSelection(module.name, NativeTestMachine.HOST, NativeTestFilter.ALL).toDap().copy(axisValues = axisValues)
    val resolved = DapTargets.getInstance(project).resolve(selection, DapRequestKind.LAUNCH)
    // The backend's own diagnostic is the message for a module that cannot be debugged.
    resolved.diagnostics.firstOrNull { it.severity == DapDiagnostic.Severity.ERROR }?.let {
      throw ExecutionException(it.render())
    }
    return resolved
  }

  private suspend fun startSession(
    adapter: LldbBuiltinAdapterDescriptor,
    module: NativeTestModule,
    target: DapRequestTarget,
    args: Map<String, *>,
    sessionName: String,
  ): XSessionStartedResult {
    // The spec lists the profile of every native test language as well as the module's own
    // profile.
    val spec =
      DapSessionSpec(
        adapter,
        dapRegistry.profileFor(module.language.profileId),
        args,
        target,
        NativeTestLanguage.entries.map { dapRegistry.profileFor(it.profileId) },
        sessionName = sessionName,
      )
    return DapSessions.startSession(project, spec)
  }

  /**
   * Restores the device on the application-level [NativeTestRestoring] scope, so that the
   * restoration is not cancelled along with this project's [scope].
   */
  private fun restoreInBackground(serial: String, module: NativeTestModule, commands: List<String>) {
    // The restoration runs on the application-level service scope, outside the project's scope.
    val restoring = service<NativeTestRestoring>()
    // ATOMIC start makes the coroutine begin its body even if the scope is cancelled before it is
    // dispatched.
    restoring.scope.launch(start = CoroutineStart.ATOMIC) {
      // NonCancellable lets the restore commands finish even after cancellation.
      withContext(NonCancellable) {
        NativeTestDeployer(restoringAdbSession()).restore(serial, module, commands)
      }
    }
  }

  /** The device state that atest prepared for one execution. */
  private class NativeTestDeployment(
    val serial: String,
    val abi: String,
    val prepared: PreparedNativeTest,
    val seLinuxWasEnforcing: Boolean,
    val module: NativeTestModule,
    val launchWatch: SimpleMessageBusConnection,
  )

  /** What the debugger runs on the device: a pushed binary or one from atest's deployment. */
  private class DeviceInvocation(
    val program: String,
    val workingDirectory: String,
    val environment: Map<String, String>,
    val args: List<String>?,
    val restoreCommands: List<String>,
  )

  /**
   * Holds one device resolution: the description of the device, the resolved DAP target, its
   * device platform and the mapped test arch.
   */
  private class DeviceTarget(
    val device: NativeTestDevice,
    val resolved: DapResolvedTarget,
    val platform: DapExecutionPlatform.Device,
    val arch: NativeTestDeviceArch,
  )

  companion object {
    /**
     * Compared against an arch's native test directory to tell 64-bit runs apart.
     */
    private const val NATIVE_TEST_64 = "nativetest64"
    private const val LD_LIBRARY_PATH = "LD_LIBRARY_PATH"

    /**
     * Returns the project-level service instance.
     */
    fun getInstance(project: Project): NativeTestDebugLauncher = project.service()
  }
}
