package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.language.DapLanguageProfile
import com.android.altlang.dap.core.session.DapDebugProcess
import com.android.altlang.dap.core.session.DapSessionRequest
import com.android.ddmlib.Client
import com.android.tools.idea.run.AndroidNativeDebugProcess
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XDebugSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.annotations.VisibleForTesting

/**
 * DAP-backed debug process for Android.
 *
 * Implements [AndroidNativeDebugProcess] so the Android run infrastructure
 * can match this process to an ADB [Client] via [matchesClient]. ADB names
 * its targets by [Client], while DAP names them by PID and platform, so the
 * match compares the DAP [DapRequestTarget.ProcessId] against the client's
 * PID and device serial.
 *
 * Only targets whose platform is a [DapExecutionPlatform.Device] can match;
 * any other target kind never matches a [Client].
 */
class AndroidDapDebugProcess(
  session: XDebugSession,
  connection: DapSessionConnection,
  profile: DapLanguageProfile,
  debuggedProfiles: List<DapLanguageProfile>,
  launchArgs: Map<String, Any?>,
  processHandler: ProcessHandler,
  console: ConsoleView,
  request: DapSessionRequest,
  internal val target: DapRequestTarget,
) : DapDebugProcess(
  session = session,
  connection = connection,
  profile = profile,
  debuggedProfiles = debuggedProfiles,
  launchArgs = launchArgs,
  processHandler = processHandler,
  console = console,
  request = request,
),
    AndroidNativeDebugProcess {

  private val log = Logger.getInstance(AndroidDapDebugProcess::class.java)

  @Volatile
  var javaSession: XDebugSession? = null
    internal set

  /**
   * Tracks the most recent headless auto-detach job scheduled by
   * [scheduleHeadlessDetach].
   */
  @Volatile
  @VisibleForTesting
  internal var headlessDetachJob: Job? = null

  /**
   * Schedules [detachAction] on [DapAndroidCoroutineScope] once this
   * session's `sessionLive` has completed (or the wait has timed out).
   */
  internal fun scheduleHeadlessDetach(detachAction: suspend () -> Unit) {
    // The gate is the completion of sessionLive, which still gives way to the timeout.
    scheduleHeadlessDetach({ sessionLive.join() }, detachAction)
  }

  @VisibleForTesting
  internal fun scheduleHeadlessDetach(
    awaitGate: suspend () -> Unit,
    detachAction: suspend () -> Unit,
  ): Job {
    // The scope comes from the project service, so the detach job belongs to the project and not
    // to this debug process.
    val service = session.project.service<DapAndroidCoroutineScope>()
    return scheduleHeadlessDetach(service.scope, awaitGate, detachAction)
  }

  /**
   * Launches a coroutine in [parentScope] that waits for [awaitGate] for at
   * most [HEADLESS_SESSION_LIVE_TIMEOUT_MS], then runs [detachAction] in a
   * non-cancellable context. A failing gate is logged and does not prevent
   * the detach.
   */
  @VisibleForTesting
  internal fun scheduleHeadlessDetach(
    parentScope: CoroutineScope,
    awaitGate: suspend () -> Unit,
    detachAction: suspend () -> Unit,
  ): Job {
    val job =
      parentScope.launch(Dispatchers.IO) {
        // The null result is ignored, so the detach runs whether the gate completed, failed, or
        // hit the 15_000 ms limit.
        withTimeoutOrNull(HEADLESS_SESSION_LIVE_TIMEOUT_MS) {
          try {
            awaitGate()
          } catch (c: CancellationException) {
            // Rethrown so the timeout from withTimeoutOrNull and cancellation of the job are not
            // logged and swallowed as a gate failure.
            throw c
          } catch (t: Throwable) {
            log.warn("Headless JDWP awaitGate failed", t)
          }
        }
        // NonCancellable lets the detach run to completion even if the parent scope or this job is
        // cancelled once the gate phase is over.
        withContext(NonCancellable) { detachAction() }
      }
    // Overwrites any earlier job without cancelling it, so only the latest scheduled detach is
    // tracked.
    headlessDetachJob = job
    return job
  }

  /**
   * Returns true iff the process is still running, the target is a
   * [DapRequestTarget.ProcessId] on a [DapExecutionPlatform.Device], and
   * both the PID and the device id match the ADB [client]'s PID and
   * serial number.
   */
  override fun matchesClient(client: Client): Boolean {
    // A terminating or terminated process never matches, even if its PID and serial still agree
    // with the client.
    if (processHandler.isProcessTerminated || processHandler.isProcessTerminating) return false
    val processId = target as? DapRequestTarget.ProcessId ?: return false
    val platform = processId.platform as? DapExecutionPlatform.Device ?: return false
    // Both values must match, because a PID alone can repeat across devices.
    return processId.pid == client.clientData.pid && platform.id == client.device.serialNumber
  }

  private companion object {

    /**
     * Upper bound on how long the headless detach coroutine waits for its
     * gate before falling through and detaching anyway.
     */
    @VisibleForTesting
    internal const val HEADLESS_SESSION_LIVE_TIMEOUT_MS = 15_000L
  }
}
