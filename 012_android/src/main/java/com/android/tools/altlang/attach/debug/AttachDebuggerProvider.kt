package com.android.tools.altlang.attach.debug

import com.android.altlang.dap.androiddebugger.AndroidDapAttachOrchestrator
import com.android.altlang.dap.androiddebugger.NativeLaunchProgress
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.Client
import com.android.ddmlib.IDevice
import com.android.tools.altlang.attach.ProcessAttachInfo
import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.impl.EnhancedProcessClient
import com.android.tools.altlang.attach.process.impl.getProcessClientFromProcessInfo
import com.android.tools.idea.adb.AdbService
import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.android.tools.idea.execution.common.debug.DebugSessionStarter
import com.android.tools.idea.execution.common.debug.impl.java.AndroidJavaDebugger
import com.android.tools.idea.execution.common.debug.utils.showError
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.execution.ExecutionException
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportSequentialProgress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Provider for debugger.
 *
 * Is responsible for the actual attaching to the process.
 */
@Service(Service.Level.PROJECT)
class AttachDebuggerProvider(val project: Project, private val scope: CoroutineScope) {

  companion object {
    /**
     * The service is project-level, so each project has its own set of attaches in flight.
     */
    fun getInstance(project: Project): AttachDebuggerProvider {
      return project.service<AttachDebuggerProvider>()
    }
  }

  /**
   * Keys (`serial/pid`) of attaches currently in progress. Used to ignore repeat attach requests
   * for a process while an earlier one for the same process is still running. Each running attach
   * removes its key from this set when it completes (see [launchAttach]).
   */
  private val attachesInFlight = ConcurrentHashMap.newKeySet<String>()

  /** Attaches to the specified process, dispatching to the appropriate debugger(s). */
  fun attachToProcess(info: ProcessAttachInfo) {
    thisLogger()
      .info(
        "Attaching to ${info.processName} (${info.pid}) on ${info.serialNumber} " +
          "(wantJava=${info.wantJava}, wantNative=${info.wantNative})",
      )
    // wantNative is checked first; when both flags are set, wantJava is passed on as the hybrid
    // flag instead of starting a separate Java attach.
    if (info.wantNative) {
      // Native debugging attaches over DAP; `wantJava` makes it a hybrid Java+Native attach.
      launchAttach(info, "Could not attach debugger to ${sessionNameOf(info)}") {
        // The device lookup runs inside the launched work so its failure is reported with this
        // attach's message rather than thrown to the caller.
        val chosenDevice = findDevice(AdbService.getInstance().getDebugBridge(project), info.serialNumber)
        attachNative(info, chosenDevice, processClient(chosenDevice, info), info.wantJava)
      }
    } else if (info.wantJava) {
      // Native debugging is turned off, so just attach the platform Java/Kotlin debugger.
      launchAttach(info, "Failed to attach Java debugger to ${sessionNameOf(info)}") {
        val chosenDevice = findDevice(AdbService.getInstance().getDebugBridge(project), info.serialNumber)
        attachJavaOnly(processClient(chosenDevice, info))
      }
    } else {
      // Neither debugger is selected, so there's nothing to attach; report it rather than silently
      // doing nothing.
      reportAttachError(
        info,
        "Neither Java nor Native debugger was selected for attaching to process ${info.processName}",
      )
    }
  }

  /**
   * Awaits the [debugBridge] and returns the device whose serial matches [serialNumber] from the current
   * device list. Throws if the bridge isn't available or no single device has that serial, so the caller
   * can surface it as a "couldn't attach" error.
   */
  internal suspend fun findDevice(debugBridge: ListenableFuture<AndroidDebugBridge>, serialNumber: String): IDevice {
    // A failed future makes await throw; that propagates to launchAttach and is reported as an
    // attach failure.
    val bridge = debugBridge.await() ?: throw ExecutionException("Debug bridge not available")
    // singleOrNull is null both when no device matches and when several do, so either case throws.
    return bridge.devices.singleOrNull { it.serialNumber == serialNumber }
           ?: throw ExecutionException("Device $serialNumber not found")
  }

  /** Builds the [Client] describing this process for the Java/Kotlin attach paths. */
  private fun processClient(device: IDevice, info: ProcessAttachInfo): Client =
    getProcessClientFromProcessInfo(
      device,
      ProcessInfo(mapOf(ProcessInfo.Field.PID to info.pid.toString(), ProcessInfo.Field.NAME to info.processName)),
    )

  /** Attaches the Java/Kotlin debugger to the chosen process. */
  private suspend fun attachJavaOnly(client: Client) =
    attachJavaOnly(client) {
      DebugSessionStarter.attachDebuggerToClientAndShowTab(
        project,
        it,
        AndroidJavaDebugger(),
        AndroidDebuggerState(),
      )
    }

  /**
   * Attaches the Java/Kotlin debugger to [client], first letting the orchestrator reuse an existing
   * Java session for this process. [startNewSession] is called only when there is nothing to reuse.
   */
  internal suspend fun attachJavaOnly(
    client: Client,
    startNewSession: suspend (Client) -> Unit,
  ) {
    val orchestrator = AndroidDapAttachOrchestrator(project)
    // A true result means the orchestrator dealt with the existing session, so no new session is
    // started.
    if (orchestrator.reuseOrDetachExistingJavaSession(client = client)) return
    startNewSession(client)
  }

  /**
   * Attaches the Native debugger over DAP, reporting its progress. When [coordinateHybridJava] is true
   * the attach is coordinated with the Java debugger of [client].
   */
  internal suspend fun attachNative(
    info: ProcessAttachInfo,
    chosenDevice: IDevice,
    client: Client,
    coordinateHybridJava: Boolean,
  ) {
    reportSequentialProgress(100) { phases ->
      val javaAttach =
        if (coordinateHybridJava) {
          AndroidDapAttachOrchestrator.JavaAttachSpec.Coordinate(client, true, true)
        } else {
          AndroidDapAttachOrchestrator.JavaAttachSpec.None
        }
      val orchestrator = AndroidDapAttachOrchestrator(project)
      val processRef =
        DapProcessRef.Pid(
          pid = info.pid.toLong(),
          executablePath = info.executablePath,
          applicationPath = info.applicationPath,
        )

      // Status text reported by the launch is shown as indeterminate steps of the progress.
      val progress = NativeLaunchProgress(null) { text -> phases.indeterminateStep(text) }
      orchestrator.attachSession(
        device = chosenDevice,
        client = client,
        process = processRef,
        processName = info.processName,
        sessionName = sessionNameOf(info),
        targetPackageName = resolveRunAsPackageName(chosenDevice, client),
        javaAttach = javaAttach,
        progress = progress,
      )
    }
  }

  /**
   * Resolves the `run-as` package name for the attached process, or null on a rooted device or when
   * [client] is an [EnhancedProcessClient].
   */
  internal fun resolveRunAsPackageName(device: IDevice, client: Client): String? {
    // Checking for root may throw; treat a failure as "not root".
    val rooted = runCatching { device.isRoot }.getOrDefault(false)
    // A null result means no run-as package is preferred.
    return if (rooted || client is EnhancedProcessClient) {
      null
    } else {
      client.clientData.packageName
    }
  }

  /** Launches [work] as an attach shown under a cancellable background progress. */
  private fun launchAttach(info: ProcessAttachInfo, failureMessage: String, work: suspend () -> Unit) {
    // The progress is cancellable, so a user cancel reaches launchAttach as a
    // CancellationException and is logged, not reported.
    launchAttach(
      info,
      failureMessage,
      { title, block -> withBackgroundProgress(project, title, cancellable = true) { block() } },
      work,
    )
  }

  /**
   * Launches a single attach on the project-scoped [scope], running [work] through [runWithProgress].
   * A repeat attach for a process whose earlier attach is still in progress is ignored and null is
   * returned. A failure of the attach is reported as an error with [failureMessage].
   */
  internal fun launchAttach(
    info: ProcessAttachInfo,
    failureMessage: String,
    runWithProgress: suspend (String, suspend () -> Unit) -> Unit,
    work: suspend () -> Unit,
  ): Job? {
    val key = "${info.serialNumber}/${info.pid}"
    // The set's add returns false when the key is already present, which is how a repeat request
    // is detected. Keys combine serial and pid, so "A/1234" and "B/1234" are separate attaches.
    if (!attachesInFlight.add(key)) {
      thisLogger().info("Attach to ${sessionNameOf(info)} is already in progress; ignoring the repeat request")
      return null
    }
    val job =
      scope.launch {
        try {
          runWithProgress("Attaching debugger to ${sessionNameOf(info)}", work)
        } catch (e: CancellationException) {
          // Cancellation is a normal stop, not a fault: log it and rethrow instead of reporting an error.
          thisLogger().info("Attach to ${sessionNameOf(info)} cancelled")
          // Rethrowing lets the job complete as cancelled; this clause comes before the Throwable
          // clause so a cancel is never shown as an error.
          throw e
        } catch (t: Throwable) {
          // Any other failure, including the ExecutionException from findDevice, is shown to the
          // user, and the job then completes normally.
          reportAttachError(info, failureMessage, t)
        }
      }
    // The handler runs however the job ends (success, reported failure or cancellation), and
    // immediately if the job has already finished, so the key is always freed and later attaches
    // to this process are not blocked.
    job.invokeOnCompletion { attachesInFlight.remove(key) }
    return job
  }

  /** Names the session for the given process. */
  private fun sessionNameOf(info: ProcessAttachInfo): String = "${info.processName} (${info.pid})"

  /** Logs an attach error and shows it to the user. */
  private fun reportAttachError(info: ProcessAttachInfo, message: String) {
    thisLogger().warn(message)
    // This overload has no cause, so the shown exception carries only the message.
    showError(project, ExecutionException(message), sessionNameOf(info))
  }

  /**
   * Logs an attach that threw and shows it as an error whose text includes the cause's message, or
   * its class name when it has none.
   */
  private fun reportAttachError(info: ProcessAttachInfo, message: String, cause: Throwable) {
    thisLogger().warn(message, cause)
    // A cause with no message, such as an IOException thrown without text, yields "<message>:
    // IOException".
    val detail = cause.message ?: cause.javaClass.simpleName
    showError(project, ExecutionException("$message: $detail", cause), sessionNameOf(info))
  }
}
