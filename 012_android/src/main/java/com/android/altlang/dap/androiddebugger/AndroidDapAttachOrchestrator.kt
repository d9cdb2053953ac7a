package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.adapter.describe
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.run.DapAdapterLauncher
import com.android.altlang.dap.core.run.DapAdapterProcessHandler
import com.android.altlang.dap.core.run.DapServerProcessHandler
import com.android.altlang.dap.core.run.dapRegistry
import com.android.altlang.dap.core.session.DapDetachPolicy
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.core.session.DapSessionRequest
import com.android.altlang.dap.core.session.DapSessions
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor
import com.android.altlang.dap.lldbbuiltin.LldbServerStaging
import com.android.altlang.dap.lldbkit.LldbSettings
import com.android.altlang.dap.targets.DapIdentifyQuery
import com.android.altlang.dap.targets.DapResolvedTarget
import com.android.altlang.dap.targets.DapTargetAxes
import com.android.altlang.dap.targets.DapTargetDiagnosticCodes
import com.android.altlang.dap.targets.DapTargetId
import com.android.altlang.dap.targets.DapTargetMatch
import com.android.altlang.dap.targets.DapTargets
import com.android.altlang.lldb.LldbDapConfigAdapter
import com.android.altlang.lldb.resolveTargetAbi
import com.android.altlang.lldb.toDapArch
import com.android.ddmlib.Client
import com.android.ddmlib.IDevice
import com.android.sdklib.devices.Abi
import com.android.tools.idea.adblib.AdbLibApplicationService
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.idea.execution.common.debug.impl.java.AndroidJavaDebugger
import com.intellij.debugger.engine.JavaDebugProcess
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunContentManager
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Attaches the LLDB-DAP native debugger to Android processes for one project: stages
 * `lldb-server` on the device, connects the adapter, resolves the debug target, shapes the launch
 * arguments, creates the Debug console, and starts the debug session.
 */
class AndroidDapAttachOrchestrator(val project: Project) {
  private val log = Logger.getInstance(AndroidDapAttachOrchestrator::class.java)

  /** What stopping the debug session does to the debuggee. */
  sealed interface StopPolicy {
    /** The session keeps its default stop policy and detaches. */
    data object Detach : StopPolicy

    /** The session kills the debuggee on stop. */
    data object DestroySession : StopPolicy

    /** The session kills the debuggee on stop, and tearing down the adapter also kills [client]. */
    data class KillClient(val client: Client) : StopPolicy
  }

  /**
   * Outcome of target identification and resolution. Unidentified and failed targets are still
   * debugged, with generic defaults instead of a target request overlay.
   */
  sealed interface TargetResolution {
    /**
     * Carries the resolved target; its warnings are kept as launch diagnostics.
     */
    data class Resolved(val target: DapResolvedTarget) : TargetResolution

    /**
     * No match, or identification threw.
     */
    data object Unidentified : TargetResolution

    /** Target matched but could not be resolved for debugging. */
    data class Failed(val targetId: DapTargetId, val message: String) : TargetResolution
  }

  /**
   * The target process's ABI, resolved against the device's supported ABIs. When the device
   * reports no ABIs, [processAbi] itself or `ro.product.cpu.abi` is used.
   */
  @Throws(ExecutionException::class)
  fun resolveProcessAbi(device: IDevice, processAbi: String?): Abi =
    resolveTargetAbi(processAbi, device.abis)
      ?: if (device.abis.isEmpty()) {
        // Only reached when the device lists no ABIs. The process ABI is tried first, then the
        // device's primary ABI property.
        Abi.getEnum(processAbi.orEmpty()) ?: device.getProperty("ro.product.cpu.abi")?.let { Abi.getEnum(it) }
      } else {
        // The device lists ABIs but none is compatible with the process, so this throws rather
        // than guessing.
        null
      }
      ?: throw ExecutionException(
        "No compatible ABI found on device (${device.serialNumber}) for process ABI " +
          "'$processAbi' (available: ${device.abis})"
      )

  /**
   * Identifies [process] through [dapTargets] and resolves the match for an attach. Unidentified
   * processes are still debugged, but without target-derived symbol and source roots.
   */
  @Throws(ExecutionException::class)
  suspend fun identifyAndResolveTarget(
    dapTargets: DapTargets,
    process: DapProcessRef.Pid,
    abi: Abi,
    apiLevel: Int,
    deviceSerial: String,
  ): TargetResolution =
    resolveMatchedTarget(
      dapTargets,
      identifyTarget(dapTargets, process),
      abi,
      apiLevel,
      deviceSerial,
      process.pid.toInt(),
    )

  /** Identifies [process] through [dapTargets]; null when identification threw. */
  private suspend fun identifyTarget(
    dapTargets: DapTargets,
    process: DapProcessRef.Pid,
  ): DapTargetMatch? =
    try {
      dapTargets.identify(DapIdentifyQuery(process))
    } catch (e: CancellationException) {
      // The coroutine cancellation type is this same JVM class, so cancellation is rethrown here
      // instead of being swallowed by the fail-open catch below.
      throw e
    } catch (e: Exception) {
      // Fail open: an unidentified process is still debugged with generic defaults.
      log.warn("Could not identify process ${process.executablePath ?: process.pid}", e)
      null
    }

  /** Resolves [match] for an attach; an error diagnostic on the resolved target aborts it. */
  @Throws(ExecutionException::class)
  suspend fun resolveMatchedTarget(
    dapTargets: DapTargets,
    match: DapTargetMatch?,
    abi: Abi,
    apiLevel: Int,
    deviceSerial: String,
    pid: Int,
  ): TargetResolution = resolveMatchedTargetInternal(dapTargets, match, abi, apiLevel, deviceSerial, pid, surfaceResolutionErrors = true)

  private suspend fun resolveMatchedTargetInternal(
    dapTargets: DapTargets,
    match: DapTargetMatch?,
    abi: Abi,
    apiLevel: Int?,
    deviceSerial: String,
    pid: Int,
    surfaceResolutionErrors: Boolean,
  ): TargetResolution {
    // Null when identification threw or found no match; either way the attach goes on with generic
    // defaults.
    if (match == null) return TargetResolution.Unidentified
    // Connected-device axes are resolve-time inputs derived from the actually connected device.
    val axes = DapTargetAxes.deviceAxes(abi.toString(), apiLevel, deviceSerial)
    // The connected-device axes are added to the match's own selection values rather than
    // replacing the selection.
    val selection = match.selection.copy(axisValues = match.selection.axisValues + axes)

    val resolved =
      try {
        dapTargets.resolve(selection, DapRequestKind.ATTACH)
      } catch (e: CancellationException) {
        // Rethrown so a cancelled attach does not turn into a Failed resolution.
        throw e
      } catch (e: Exception) {
        // A resolver throw maps to `Failed`: the attach goes on with generic defaults and a
        // warning diagnostic.
        log.warn("Failed to resolve ${selection.targetId} for process $pid", e)
        // Falls back to the exception's class name so the Failed message is never null.
        return TargetResolution.Failed(selection.targetId, e.message ?: e.javaClass.simpleName)
      }

    // With surfaceResolutionErrors set, an error diagnostic on the resolved target aborts the
    // attach; previews pass false so such a target is still shown.
    if (surfaceResolutionErrors) {
      // Only the first error diagnostic is thrown. Warnings are left on the target and surface
      // later through launchDiagnostics.
      resolved.diagnostics.firstOrNull { it.severity == DapDiagnostic.Severity.ERROR }?.let { error ->
        throw ExecutionException(error.render())
      }
    }

    return TargetResolution.Resolved(resolved)
  }

  /**
   * Stages `lldb-server` on [device], starts the LLDB-DAP adapter, and connects to it. On any
   * failure the started adapter is destroyed and the staged files are removed.
   */
  suspend fun stageAndConnect(
    device: IDevice,
    pid: Int,
    processName: String,
    abi: Abi,
    targetPackageName: String?,
    progress: NativeLaunchProgress,
  ): Handshake {
    progress.phase("Starting lldb-server on ${device.serialNumber}")
    // If staging itself throws, nothing has been created yet, so there is nothing to clean up.
    val staged =
      LldbServerStaging.stage(
        AdbLibService.getSession(project),
        AdbLibApplicationService.getInstance().session,
        device.serialNumber,
        toDapArch(abi),
        pid,
        processName,
        abi.toString(),
        device.version.featureLevel,
        device.abis,
        progress.indicator,
        targetPackageName,
      )
    val adapterDescriptor = LldbBuiltinAdapterDescriptor()
    progress.phase("Starting ${adapterDescriptor.displayName}")
    val handler =
      try {
        // Starting the adapter launches a process, so it runs off the calling dispatcher.
        withContext(Dispatchers.IO) {
          SpawnAdapterHandler(adapterDescriptor, this@AndroidDapAttachOrchestrator).invoke(this)
        }
      } catch (t: Throwable) {
        // Adapter start failed: nothing owns the staged files yet.
        staged.unstageInBackground()
        throw t
      }
    // From here on the adapter process exists, so a failed connect must destroy it as well as
    // unstage.
    try {
      val connection = DapAdapterLauncher.connect(handler) { connectionFor(adapterDescriptor, ProtocolExtensionsSupplier(adapterDescriptor)) }
      return Handshake(staged.platform, handler, connection, abi, staged)
    } catch (t: Throwable) {
      // Connect failed: destroy the launched adapter, then unstage.
      try {
        handler.destroyProcess()
      } finally {
        staged.unstageInBackground()
      }
      throw t
    }
  }

  /**
   * Shapes the adapter's launch arguments from the staged [handshake], the target process, and the
   * [resolution]. A resolved target supplies its own request arguments; otherwise the generic
   * device-attach defaults apply. Pure: no staging, device, or debugger work.
   */
  fun prepareLaunch(
    handshake: Handshake,
    pid: Int,
    deviceApiLevel: Int,
    resolution: TargetResolution,
    templateJson: String?,
  ): PreparedLaunch {
    val request =
      composeTargetRequest(
        platform = handshake.platform,
        pid = pid,
        abi = handshake.abi,
        deviceApiLevel = deviceApiLevel,
        resolvedTarget = (resolution as? TargetResolution.Resolved)?.target,
        templateJson = templateJson,
      )
    return PreparedLaunch(
      target = request.target,
      launchArgs = request.launchArgs,
      diagnostics =
        launchDiagnostics(
          resolution = resolution,
          // Template-supplied symbol settings suppress missing-symbol warnings.
          templateChanges = parseTemplateChanges(templateJson),
          abi = handshake.abi,
        ),
      languageIds = request.languageIds,
    )
  }

  /** Resolved/built request halves for a prepared launch or launch-argument preview. */
  private data class ComposedTargetRequest(
    val descriptor: LldbBuiltinAdapterDescriptor,
    val target: DapRequestTarget.ProcessId,
    val launchArgs: Map<String, Any?>,
    val languageIds: Set<String>,
  )

  private fun composeTargetRequest(
    platform: DapExecutionPlatform.Device,
    pid: Int,
    abi: Abi,
    deviceApiLevel: Int?,
    resolvedTarget: DapResolvedTarget?,
    templateJson: String?,
  ): ComposedTargetRequest {
    val descriptor = LldbBuiltinAdapterDescriptor()
    /**
     * An empty language set is treated like a missing one, so the set is never empty and first()
     * below cannot throw.
     */
    val languageIds = resolvedTarget?.languageIds?.ifEmpty { null } ?: setOf(CPP_LANGUAGE_ID)
    /**
     * Prefers "cpp" when the target lists it; otherwise takes the first id in the set's iteration
     * order.
     */
    val target = DapRequestTarget.ProcessId(pid, languageIds.firstOrNull { it == CPP_LANGUAGE_ID } ?: languageIds.first(), platform)
    // A resolved target supplies its own request arguments; otherwise the generic device-attach
    // defaults apply.
    val args =
      (resolvedTarget?.requestArgsFor(descriptor))
        ?: LldbDapConfigAdapter.createDeviceAttachDapArgs(
          project,
          abi,
          deviceApiLevel,
          true,
          emptyList(),
          emptyList(),
          emptyMap(),
          null,
          emptyMap(),
          emptyList(),
          emptyList(),
          false,
        )
    return ComposedTargetRequest(
      descriptor = descriptor,
      target = target,
      launchArgs = composeLaunchArgs(descriptor, target, args, templateJson, pid),
      languageIds = languageIds,
    )
  }

  /**
   * Resolves and composes the launch arguments for [process] without connecting to the device.
   * Error diagnostics on the resolved target don't abort the preview.
   */
  suspend fun resolvePreviewArgs(
    dapTargets: DapTargets?,
    process: DapProcessRef.Pid,
    abi: Abi,
    apiLevel: Int?,
    deviceSerial: String,
  ): PreviewArgs {
    val platform =
      (process.platform as? DapExecutionPlatform.Device)
        ?: devicePlatform(deviceSerial, abi)
    // Copies only when the platform differs, so an already device-bound process is used as given.
    val preparedProcess = if (process.platform == platform) process else process.copy(platform = platform)
    val resolution =
      dapTargets?.let {
        resolveMatchedTargetInternal(
          dapTargets,
          identifyTarget(it, preparedProcess),
          abi,
          apiLevel,
          deviceSerial,
          preparedProcess.pid.toInt(),
          surfaceResolutionErrors = false,
        )
      } ?: TargetResolution.Unidentified
    val composed =
      composeTargetRequest(
        platform = platform,
        pid = preparedProcess.pid.toInt(),
        abi = abi,
        deviceApiLevel = apiLevel,
        resolvedTarget = (resolution as? TargetResolution.Resolved)?.target,
        templateJson = null,
      )
    return PreviewArgs(
      target = composed.target,
      requestDialect = composed.descriptor.requestDialect,
      launchArgs = composed.launchArgs,
      languageIds = composed.languageIds,
      descriptor = composed.descriptor,
    )
  }

  /**
   * Diagnostics for the launch. A resolved target keeps its own diagnostics, minus missing-symbol
   * ones when the template already supplies symbol search paths or symbol files. Unidentified and
   * failed resolutions warn that the generic defaults have no symbol directories.
   */
  private fun launchDiagnostics(
    resolution: TargetResolution,
    templateChanges: LaunchTemplateChanges,
    abi: Abi,
  ): List<DapDiagnostic> {
    // Only strings the template added are parsed, so symbol settings already in the generated
    // arguments do not suppress warnings.
    val settings = LldbSettings.parse(templateChanges.addedStrings())
    val templateHasSymbols =
      settings.execSearchPaths.isNotEmpty() ||
        settings.debugFileSearchPaths.isNotEmpty() ||
        settings.symbolFiles.isNotEmpty()
    return when (resolution) {
      is TargetResolution.Resolved ->
        resolution.target.diagnostics.filterNot { diagnostic ->
          DapTargetDiagnosticCodes.isMissingSymbolsCode(diagnostic.code) && templateHasSymbols
        }
      // With template symbol settings the generic-defaults warning is dropped. A Failed resolution
      // always warns.
      TargetResolution.Unidentified ->
        if (templateHasSymbols) emptyList()
        else
          listOf(
            DapDiagnostic(
              DapDiagnostic.Severity.WARNING,
              "symbols.missing",
              "No native debug target was identified for this process, so no symbol " +
                "directories were found for $abi.",
            )
          )
      is TargetResolution.Failed -> listOf(
        DapDiagnostic(
          DapDiagnostic.Severity.WARNING,
          TARGET_UNRESOLVED_CODE,
          "Could not resolve native debug target '${resolution.targetId.key}': " +
            "${resolution.message}. Debugging with generic defaults, which have no symbol " +
            "directories for $abi.",
        )
      )
    }
  }

  /**
   * The connected adapter and staged server of a successful [stageAndConnect]. The launch owns
   * them until [disarm] hands them to a debug process; otherwise [release] frees them.
   */
  data class Handshake(
    val platform: DapExecutionPlatform.Device,
    val processHandler: DapAdapterProcessHandler,
    val connection: DapSessionConnection,
    val abi: Abi,
    /** The staged `lldb-server` helper; bound to the consumer's session before disarm. */
    val staged: LldbServerStaging.Staged,
  ) {
    private val settled = AtomicBoolean(false)

    /** Marks ownership as handed off, so a later [release] does nothing. */
    fun disarm() {
      settled.set(true)
    }

    /**
     * Releases the launch resources — idempotent, each step isolated from the others. A no-op
     * after [disarm].
     */
    fun release() {
      // Only the first of release() or disarm() wins the flag, so the resources are freed at most
      // once and never after a debug process has taken them over. Racing callers see exactly one
      // of them run the teardown.
      if (!settled.compareAndSet(false, true)) return
      // Each step is wrapped on its own so a throwing dispose or destroy cannot skip the steps
      // after it. The connection goes first, then the adapter process, then the staged server
      // files.
      runCatching { connection.dispose() }
      runCatching { processHandler.destroyProcess() }
      runCatching { staged.unstageInBackground() }
    }
  }

  /** A shaped launch request ready for session creation. */
  data class PreparedLaunch(
    val target: DapRequestTarget,
    val launchArgs: Map<String, Any?>,
    val diagnostics: List<DapDiagnostic>,
    val languageIds: Set<String>,
  )

  /** Non-UI launch-argument preview output for one process. */
  data class PreviewArgs(
    val target: DapRequestTarget.ProcessId,
    val requestDialect: String,
    val launchArgs: Map<String, Any?>,
    val languageIds: Set<String>,
    private val descriptor: LldbBuiltinAdapterDescriptor,
  ) {
    /**
     * Builds the resolver from the previewed launch arguments and the target's platform.
     */
    fun createSymbolResolver(environment: Map<String, String>): DapSymbolResolver? =
      descriptor.symbolResolver(launchArgs, target.platform, environment)
  }

  /** Whether a Java debug session is coordinated alongside the native one. */
  sealed interface JavaAttachSpec {
    data object None : JavaAttachSpec
    data class Coordinate(val client: Client, val showSessionTab: Boolean, val detachIsDefault: Boolean) : JavaAttachSpec
  }

  /** A handshake with its shaped launch request attached. */
  data class Prepared(
    val handshake: Handshake,
    val launch: PreparedLaunch,
  )

  /**
   * Returns a starter that creates the debug process for [prepared]. The per-launch
   * [LaunchBackstop] is settled as handed off once the process exists, or as failed when creating
   * it throws.
   */
  fun starter(
    prepared: Prepared,
    consoleViewToReuse: ConsoleView?,
    javaAttach: JavaAttachSpec,
    stopPolicy: StopPolicy,
  ): XDebugProcessStarter {
    /**
     * One backstop per starter, shared by every start() call on the returned object.
     */
    val backstop = LaunchBackstop(project, prepared.handshake)
    return object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): AndroidDapDebugProcess {
        try {
          // The backstop is settled as handed off only after newDebugProcess returns. Any throw,
          // including one from process.start(), settles it as failed.
          return newDebugProcess(session, consoleViewToReuse, prepared.handshake, prepared.launch, javaAttach, stopPolicy).also {
            backstop.settle(false)
          }
        } catch (t: Throwable) {
          backstop.settle(true)
          throw t
        }
      }
    }
  }

  fun newDebugProcess(
    session: XDebugSession,
    consoleViewToReuse: ConsoleView?,
    handshake: Handshake,
    launch: PreparedLaunch,
    javaAttach: JavaAttachSpec,
    stopPolicy: StopPolicy,
  ): AndroidDapDebugProcess {
    notifyDiagnostics(launch.diagnostics)
    val adapterDescriptor = LldbBuiltinAdapterDescriptor()
    // Falls back to the "cpp" profile when no profile matches the target's language id.
    val profile =
      dapRegistry.profiles().firstOrNull { it.id == launch.target.languageId }
        ?: dapRegistry.profileFor(CPP_LANGUAGE_ID)
    val adapterProfiles =
      dapRegistry.profilesForAdapter(adapterDescriptor.id).ifEmpty { listOf(profile) }
    // Awaits only the adapter's profiles for the launch languages. If none match, all adapter
    // profiles are awaited.
    val awaited = adapterProfiles.filter { it.id in launch.languageIds }.ifEmpty { adapterProfiles }
    // A console passed in, such as the one attachSession already attached, is reused rather than
    // creating a second one.
    val consoleView = consoleViewToReuse ?: DapSessions.createConsole(project, adapterDescriptor.consolePrompt)
    val process =
      AndroidDapDebugProcess(
        session,
        handshake.connection,
        profile,
        awaited,
        launch.launchArgs,
        handshake.processHandler,
        consoleView,
        DapSessionRequest.forTarget(adapterDescriptor, launch.target),
        launch.target,
      )
    // Any policy other than Detach kills the debuggee when the session stops.
    if (stopPolicy != StopPolicy.Detach) {
      process.detachPolicy = DapDetachPolicy.KILL
    }
    if (javaAttach is JavaAttachSpec.Coordinate) {
      // Installed before start() so the callback is in place by the time the session goes live.
      process.onSessionLive = {
        JavaSessionCoordinator(javaAttach, this@AndroidDapAttachOrchestrator, session, process).invoke()
      }
    }
    // Bind the staged helper to the session before disarming, so it always has an unstage owner.
    handshake.staged.bindToSession(session)
    // From here on release() is a no-op, so a throw from start() below is not cleaned up through
    // the handshake. It is reported through the starter's backstop instead.
    handshake.disarm()
    process.start()
    if (stopPolicy is StopPolicy.KillClient) {
      // Wrapped after start(). With no teardown on the handler, nothing is installed and the
      // client is not killed.
      installKillClientOnDestroy(handshake.processHandler, stopPolicy.client)
    }
    return process
  }

  /** Wraps the adapter handler's teardown so tearing it down also kills [client]. */
  private fun installKillClientOnDestroy(handler: DapAdapterProcessHandler, client: Client) {
    // A handler without a teardown is left as is.
    val teardown = handler.teardown ?: return
    handler.teardown = KillClientOnDestroyTeardown(teardown, client)
  }

  /** A live native session already debugging [client], or null. */
  fun findExistingNativeSession(client: Client): XDebugSession? =
    XDebuggerManager.getInstance(project).debugSessions.firstOrNull { session ->
      !session.isStopped && (session.debugProcess as? AndroidDapDebugProcess)?.matchesClient(client) == true
    }

  /**
   * An existing active Java session debugging [client]: the paired native session's Java
   * companion when it has one, else the Java debugger's session on the client's debugger port.
   */
  fun findExistingJavaSession(client: Client): XDebugSession? {
    val nativeSession = findExistingNativeSession(client)
    awaitPendingHeadlessDetachBlocking(nativeSession)
    return findExistingJavaSession(client, nativeSession)
  }

  /**
   * Takes an already found native session so callers don't repeat the lookup and the
   * headless-detach wait.
   */
  private fun findExistingJavaSession(client: Client, nativeSession: XDebugSession?): XDebugSession? {
    val dap = nativeSession?.debugProcess as? AndroidDapDebugProcess
    // The paired native session's own Java companion, when still active.
    dap?.javaSession?.takeIf(::isSessionActive)?.let { return it }
    // Otherwise ask the Java debugger for a session on the client's debugger port.
    if (client.debuggerListenPort < 0) return null
    // A failing lookup counts as "no session found".
    return runCatching { AndroidJavaDebugger().getExistingDebugSession(project, client) }
      .getOrNull()
      ?.takeIf(::isSessionActive)
  }

  /**
   * The existing native session for [client] when both it and its Java session are active. A
   * partial pair (only one side active) is detached and null is returned.
   */
  fun findExistingDualOrDetachPartialSession(client: Client): XDebugSession? {
    val nativeSession = findExistingNativeSession(client)
    awaitPendingHeadlessDetachBlocking(nativeSession)
    return findExistingDualOrDetach(client, nativeSession) { detachSessionProcess(it) }
  }

  /** Coroutine variant of [findExistingDualOrDetachPartialSession]; detaches on the IO dispatcher. */
  private suspend fun findExistingDualOrDetachPartialSession(client: Client, nativeSession: XDebugSession?): XDebugSession? =
    findExistingDualOrDetach(client, nativeSession) { detachSessionProcessOnIo(it) }

  /** [findExistingDualOrDetachPartialSession] with the partial-remnant detach step injected. */
  private inline fun findExistingDualOrDetach(
    client: Client,
    nativeSession: XDebugSession?,
    detach: (XDebugSession?) -> Unit,
  ): XDebugSession? {
    val javaSession = findExistingJavaSession(client, nativeSession)
    // Only a complete pair is reused. Otherwise whichever side exists is detached; a null side is
    // skipped by the detach step.
    if (nativeSession != null && javaSession != null) return nativeSession
    detach(nativeSession)
    detach(javaSession)
    return null
  }

  /**
   * Brings [session]'s Debug tab to front (found by its process handler). False when the session
   * or its process is finished, or no live tab shows it.
   */
  suspend fun focusSessionTab(session: XDebugSession): Boolean {
    // These checks run before any EDT hop, so finished sessions return false cheaply.
    if (session.isStopped) return false
    val handler = session.debugProcess?.processHandler ?: return false
    if (handler.isProcessTerminated || handler.isProcessTerminating) return false
    val executor = DefaultDebugExecutor.getDebugExecutorInstance()

    fun focusOnEdt(executor: Executor, debugProcessHandler: ProcessHandler): Boolean {
      val runContentManager = RunContentManager.getInstance(project)
      val descriptor = runContentManager.findContentDescriptor(executor, debugProcessHandler) ?: return false
      // The descriptor may carry no handler of its own; the session's handler is used for the
      // liveness check then.
      val processHandler = descriptor.processHandler ?: debugProcessHandler
      // A descriptor without attached content is treated as no live tab.
      if (descriptor.attachedContent != null && !processHandler.isProcessTerminated && !processHandler.isProcessTerminating) {
        runContentManager.toFrontRunContent(executor, debugProcessHandler)
        return true
      }
      return false
    }

    // RunContentManager is used on the EDT.
    return if (application.isDispatchThread) focusOnEdt(executor, handler)
    else withContext(Dispatchers.EDT) { focusOnEdt(executor, handler) }
  }

  /**
   * Focuses an existing Java session for [client]; true when it was focused. A session whose tab
   * can't be focused is detached and false is returned.
   */
  suspend fun reuseOrDetachExistingJavaSession(client: Client): Boolean {
    val nativeSession = findExistingNativeSession(client)
    awaitPendingHeadlessDetach(nativeSession)
    val existing = findExistingJavaSession(client, nativeSession) ?: return false
    // Detaches only when no live tab could be brought to front.
    if (focusSessionTab(existing)) return true
    // No live tab: detach the session so a fresh attach can replace it.
    detachSessionProcessOnIo(existing)
    return false
  }

  /**
   * Waits, at most [DETACH_TIMEOUT_MS], for an in-flight headless detach of [nativeSession] to
   * finish before a new attach goes on.
   */
  private suspend fun awaitPendingHeadlessDetach(nativeSession: XDebugSession?) {
    val dap = nativeSession?.debugProcess as? AndroidDapDebugProcess ?: return
    val pendingDetach = dap.headlessDetachJob ?: return
    // On timeout withTimeoutOrNull returns null and the attach goes on without the detach.
    if (!pendingDetach.isCompleted) withTimeoutOrNull(DETACH_TIMEOUT_MS, AwaitPendingHeadlessDetach(pendingDetach))
  }

  /** Blocking variant of [awaitPendingHeadlessDetach]; never waits on the EDT. */
  private fun awaitPendingHeadlessDetachBlocking(nativeSession: XDebugSession?) {
    val dap = nativeSession?.debugProcess as? AndroidDapDebugProcess ?: return
    val pendingDetach = dap.headlessDetachJob ?: return
    if (pendingDetach.isCompleted) return
    // An unavailable application is treated as "not on the EDT", so the wait still happens.
    val app = runCatching { application }.getOrNull()
    // Returns without waiting on the EDT so the UI thread is never blocked. The caller then goes
    // on with the detach possibly still running.
    if (app != null && app.isDispatchThread) return
    val done = CompletableFuture<Unit>()
    // The completion handle is disposed in the finally block, so a timed-out wait leaves no
    // listener on the job.
    val handle = pendingDetach.invokeOnCompletion { done.complete(Unit) }
    try {
      done.get(DETACH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
      // Timed out: go on without the detach.
    } catch (e: InterruptedException) {
      // Restores the interrupt flag for the caller after the wait is abandoned.
      Thread.currentThread().interrupt()
    } finally {
      handle.dispose()
    }
  }

  /** A session still connected to its debuggee - neither marked stopped nor with a terminated process. */
  private fun isSessionActive(session: XDebugSession): Boolean {
    if (session.isStopped) return false
    val handler = session.debugProcess?.processHandler ?: return false
    return !handler.isProcessTerminated && !handler.isProcessTerminating
  }

  /**
   * Detaches [session]'s process if it is still live. Off the EDT, it then waits (bounded) for the
   * handler, and for a Java session also for its JDI process.
   */
  private fun detachSessionProcess(session: XDebugSession?) {
    val process = session?.debugProcess ?: return
    val handler = process.processHandler ?: return
    // Detach is requested only for a live handler. The waits below still run for an already
    // finishing one.
    if (!handler.isProcessTerminated && !handler.isProcessTerminating) {
      handler.detachProcess()
    }
    val app = runCatching { application }.getOrNull()
    // The bounded waits run only off the EDT; on it the detach is only requested.
    if (app == null || !app.isDispatchThread) {
      handler.waitFor(DETACH_TIMEOUT_MS)
      (process as? JavaDebugProcess)
        ?.debuggerSession
        ?.process
        ?.waitFor(DETACH_TIMEOUT_MS)
    }
  }

  private suspend fun detachSessionProcessOnIo(session: XDebugSession?) {
    // Returns early without a handler so no dispatcher switch happens for a no-op.
    session?.debugProcess?.processHandler ?: return
    withContext(Dispatchers.IO) { detachSessionProcess(session) }
  }

  /**
   * Attaches the debugger to a connected [client] on [device]: stages `lldb-server`, connects the
   * LLDB-DAP adapter, shapes the launch request, creates the Debug console, and starts the
   * session. An existing session whose tab can be focused is returned instead.
   */
  @Throws(ExecutionException::class)
  suspend fun attachSession(
    device: IDevice,
    client: Client,
    process: DapProcessRef.Pid,
    processName: String,
    sessionName: String,
    targetPackageName: String?,
    javaAttach: JavaAttachSpec,
    progress: NativeLaunchProgress,
  ): XDebugSession {
    // A coordinated attach only reuses a complete native+Java pair; partial pairs are detached.
    val nativeSession = findExistingNativeSession(client)
    // Waits for an in-flight headless detach first, so the session state checked below reflects
    // the finished detach.
    awaitPendingHeadlessDetach(nativeSession)
    val existingSession =
      when (javaAttach) {
        JavaAttachSpec.None -> nativeSession
        is JavaAttachSpec.Coordinate -> findExistingDualOrDetachPartialSession(client, nativeSession)
      }
    if (existingSession != null) {
      if (focusSessionTab(existingSession)) return existingSession
      // No live tab: drop the session before a fresh attach.
      detachSessionProcessOnIo(existingSession)
      if (javaAttach is JavaAttachSpec.Coordinate) {
        // Also drop the Java side of the pair.
        detachSessionProcessOnIo(
          (existingSession.debugProcess as? AndroidDapDebugProcess)?.javaSession
            ?: findExistingJavaSession(client, existingSession)
        )
      }
    }
    // The ABI is resolved only after the reuse checks, so focusing an existing session needs no
    // ABI.
    val abi = resolveProcessAbi(device, client.clientData.abi)
    progress.phase("Resolving the debug target")
    val callerTarget = process.copy(platform = devicePlatform(device.serialNumber, abi))
    val dapTargets = DapTargets.getInstance(project)
    // Resolution runs before staging, so an error diagnostic on the resolved target aborts the
    // attach before anything is pushed to the device or an adapter is started.
    val resolution = identifyAndResolveTarget(dapTargets, callerTarget, abi, device.version.featureLevel, device.serialNumber)
    val handshake =
      stageAndConnect(
        device = device,
        pid = process.pid.toInt(),
        processName = processName,
        abi = abi,
        targetPackageName = targetPackageName,
        progress = progress,
      )
    val prepared =
      try {
        // Once the handshake exists, any failure before the starter takes over must release it
        // here.
        Prepared(handshake, prepareLaunch(handshake, process.pid.toInt(), device.version.featureLevel, resolution, null))
      } catch (t: Throwable) {
        handshake.release()
        throw t
      }
    progress.phase("Starting the debugger")
    try {
      return withContext(Dispatchers.EDT) {
        val adapterDescriptor = LldbBuiltinAdapterDescriptor()
        val console = DapSessions.createConsole(project, adapterDescriptor.consolePrompt)
        // The console follows the adapter's process handler, so adapter output and termination
        // show in it.
        console.attachToProcess(prepared.handshake.processHandler)
        console.print(
          "Attaching ${adapterDescriptor.id} for ${describe(prepared.launch.target)}\n",
          ConsoleViewContentType.SYSTEM_OUTPUT,
        )
        val startedProcess =
          starter(prepared, console, javaAttach, StopPolicy.Detach)
        XDebuggerManager
          .getInstance(project)
          .newSessionBuilder(startedProcess)
          .sessionName(sessionName)
          .showTab(true)
          .startSession()
          .session
      }
    } catch (t: Throwable) {
      // release() is a no-op once the debug process has taken ownership.
      prepared.handshake.release()
      throw t
    }
  }

  /** Logs each diagnostic and shows it as a notification when the [NOTIFICATION_GROUP_ID] group is registered. */
  fun notifyDiagnostics(diagnostics: List<DapDiagnostic>) {
    for (diagnostic in diagnostics) {
      val type =
        when (diagnostic.severity) {
          DapDiagnostic.Severity.ERROR -> NotificationType.ERROR
          DapDiagnostic.Severity.WARNING -> NotificationType.WARNING
        }
      log.warn("Native debug diagnostic ${diagnostic.code}: ${diagnostic.render()}")
      // When the group is not registered, the diagnostic is only logged.
      NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP_ID)
        ?.createNotification(diagnostic.render(), type)
        ?.notify(project)
    }
  }

  companion object {
    /** Bounded teardown/detach wait, so a wedged debugger can never block the attach path. */
    private const val DETACH_TIMEOUT_MS = 5_000L

    /** Notification group for launch diagnostics. */
    const val NOTIFICATION_GROUP_ID = "DAP Native Debugger"

    /** The diagnostic code for a matched target that could not be resolved. */
    const val TARGET_UNRESOLVED_CODE = "target.unresolved"

    /** The connected remote platform for an Android process on device [deviceSerial] with [abi]. */
    fun devicePlatform(deviceSerial: String, abi: Abi): DapExecutionPlatform.Device =
      DapExecutionPlatform.Device(deviceSerial, "adb", "android", toDapArch(abi))
  }
}
