/*
 * Connects one device process to the shared DAP attach orchestrator, passing along the client's
 * device, pid, process name and package while the orchestrator does the real work. A caller first
 * runs prepare, which resolves the ABI and target, stages and connects the adapter, and builds the
 * launch. The resulting Prepared value then feeds starter. The Java session mode and new-process
 * flag are translated separately into an attach spec and a stop policy, so those two helpers must
 * stay consistent.
 */
package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.targets.DapTargets
import com.android.ddmlib.Client
import com.android.sdklib.devices.Abi
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.annotations.VisibleForTesting

/**
 * Android glue for the generic [AndroidDapAttachOrchestrator]: resolves the
 * debug target for a device [Client], stages and connects the adapter, and
 * maps the Java session mode onto the orchestrator's attach spec and stop policy.
 */
class NativeDebugLauncher(
  private val project: Project,
  private val client: Client
) {
  private val log: Logger = Logger.getInstance(NativeDebugLauncher::class.java)
  /**
   * One orchestrator bound to the project is shared by every method, so target lookup, staging and
   * launch all go through the same instance.
   */
  private val orchestrator = AndroidDapAttachOrchestrator(project)

  /**
   * Resolves the target, stages and connects the adapter, and prepares the launch.
   * The handshake is released if preparing the launch fails.
   */
  suspend fun prepare(
    identity: ProcessIdentity?,
    templateJson: String?,
    runAs: Boolean,
    progress: NativeLaunchProgress
  ): AndroidDapAttachOrchestrator.Prepared {
    val device = client.device
    // The orchestrator resolves the ABI from the client's reported value, and that one result is
    // used for both target resolution and staging.
    val abi = orchestrator.resolveProcessAbi(device, client.clientData.abi)
    log.info("Native debug launch preparation: device=$device, process=${client.processName}," +
             " pid=${client.clientData.pid}, abi=$abi")

    progress.phase("Resolving the debug target")
    // Resolution runs before staging, so a failure here throws before any handshake exists and
    // there is nothing to release.
    val resolution =
      resolveTarget(identity, abi, device.version.featureLevel)

    // Querying root can fail; treat that as non-root.
    val isRoot = runCatching { device.isRoot }.getOrDefault(false)
    // The package name is passed only when run-as is requested and the device is not rooted. For
    // example, runAs true on a rooted device gives null, and so does runAs false on any device.
    val targetPackageName = if (runAs && !isRoot) client.clientData.packageName else null

    val handshake = orchestrator.stageAndConnect(device, client.clientData.pid,
                                                 client.processName, abi, targetPackageName, progress)
    try {
      // Only prepareLaunch sits inside the try. If it throws, the handshake is released. If it
      // succeeds, the returned Prepared hands the handshake to the caller.
      return AndroidDapAttachOrchestrator.Prepared(handshake,
                                                   prepareLaunch(handshake, resolution, templateJson))
    }
    catch (t: Throwable) {
      // Nothing else holds the handshake yet, so release it before rethrowing.
      handshake.release()
      throw t
    }
  }

  /**
   * Builds the [XDebugProcessStarter] for a [prepare]d launch.
   */
  fun starter(prepared: AndroidDapAttachOrchestrator.Prepared, consoleViewToReuse: ConsoleView?,
              javaSession: JavaSessionMode, isNewProcess: Boolean): XDebugProcessStarter =
    orchestrator.starter(prepared, consoleViewToReuse, toJavaAttachSpec(javaSession, isNewProcess),
                         toStopPolicy(javaSession, isNewProcess))

  /**
   * Passes the identity's match, or null when there is no identity, with the device serial and pid
   * so the target is resolved for this exact process.
   */
  @VisibleForTesting
  internal suspend fun resolveTarget(identity: ProcessIdentity?, abi: Abi, apiLevel: Int):
    AndroidDapAttachOrchestrator.TargetResolution =
    orchestrator.resolveMatchedTarget(DapTargets.getInstance(project), identity?.match, abi, apiLevel,
                                      client.device.serialNumber, client.clientData.pid)

  @VisibleForTesting
  internal fun prepareLaunch(
    handshake: AndroidDapAttachOrchestrator.Handshake,
    resolution: AndroidDapAttachOrchestrator.TargetResolution,
    templateJson: String?
  ): AndroidDapAttachOrchestrator.PreparedLaunch = orchestrator.prepareLaunch(
    handshake,
    pid=client.clientData.pid,
    deviceApiLevel=client.device.version.featureLevel,
    resolution = resolution,
    templateJson = templateJson
  )

  @VisibleForTesting
  internal fun newDebugProcess(
    session: XDebugSession,
    consoleViewToReuse: ConsoleView?,
    handshake: AndroidDapAttachOrchestrator.Handshake,
    launch: AndroidDapAttachOrchestrator.PreparedLaunch,
    javaSession: JavaSessionMode,
    isNewProcess: Boolean
  ): XDebugProcess {
    log.info("Native debug launch: device=${client.device}, package=${client.clientData.packageName}," +
             " pid=${client.clientData.pid}, abi=${handshake.abi}")
    // Records the client's debugger connection status at the moment the native debug process is
    // created.
    log.info("Native debug launch: debuggerConnectionStatus at creation = " +
             "${client.clientData.debuggerConnectionStatus}")
    return orchestrator.newDebugProcess(session, consoleViewToReuse, handshake, launch,
                                        toJavaAttachSpec(javaSession, isNewProcess),
                                        toStopPolicy(javaSession, isNewProcess))
  }

  /**
   * NONE means no Java attach, and the other two modes coordinate with this client. Only VISIBLE
   * shows a session tab.
   */
  @VisibleForTesting
  internal fun toJavaAttachSpec(javaSession: JavaSessionMode, isNewProcess: Boolean):
    AndroidDapAttachOrchestrator.JavaAttachSpec = when (javaSession) {
    JavaSessionMode.NONE -> AndroidDapAttachOrchestrator.JavaAttachSpec.None
    JavaSessionMode.HIDDEN -> AndroidDapAttachOrchestrator.JavaAttachSpec.Coordinate(client,
                                                                                     showSessionTab=false,
                                                                                     detachIsDefault=false)
    // Detaching is the default only for an existing process. isNewProcess false gives
    // detachIsDefault true, and a freshly started process gives false.
    JavaSessionMode.VISIBLE -> AndroidDapAttachOrchestrator.JavaAttachSpec.Coordinate(client,
                                                                                      showSessionTab=true,
                                                                                      detachIsDefault=!isNewProcess)
  }

  /**
   * The branches are checked in order, so an existing process always detaches whatever the Java
   * mode. For a new process, VISIBLE destroys the session, while NONE or HIDDEN kill the client.
   */
  @VisibleForTesting
  internal fun toStopPolicy(javaSession: JavaSessionMode, isNewProcess: Boolean): AndroidDapAttachOrchestrator.StopPolicy =
    when {
      !isNewProcess -> AndroidDapAttachOrchestrator.StopPolicy.Detach
      javaSession == JavaSessionMode.VISIBLE -> AndroidDapAttachOrchestrator.StopPolicy.DestroySession
      else -> AndroidDapAttachOrchestrator.StopPolicy.KillClient(client)
    }

  companion object {
    const val NOTIFICATION_GROUP_ID: String = "DAP Native Debugger"

    @VisibleForTesting internal const val TARGET_UNRESOLVED_CODE: String = "target.unresolved"
  }
}
