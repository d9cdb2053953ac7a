/*
 * Attaches the IDE Java debugger to an Android process reached through ddmlib. The debugger
 * starter can be swapped through the constructor. connectJavaDebugger turns the starter's Promise
 * into a suspending result, then waits for the VM to come up before returning the session.
 */
package com.android.altlang.dap.jdwp.android

import com.android.altlang.dap.jdwp.JdwpTargetConnector
import com.android.altlang.dap.jdwp.awaitJdwpVmCreated
import com.android.ddmlib.Client
import com.android.tools.idea.execution.common.debug.impl.java.startAndroidJavaDebuggerSession
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.concurrency.CancellablePromise
import org.jetbrains.concurrency.Promise
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** JDWP target selected through the Android debug bridge. */
internal class AndroidClientJdwpTarget(
  /** Android JDWP client used by the Android Java debugger starter. */
  val client: Client,
  /** Detach flag passed to the Java debugger starter. */
  val detachIsDefault: Boolean = true,
  private val javaDebuggerStarter:
    (Project, Client, ConsoleView?, Boolean) -> Promise<DebuggerSession> =
    ::startAndroidJavaDebuggerSession,
) : JdwpTargetConnector {
  /**
   * Falls back from process name to package name to a fixed label, so a client with neither reads
   * like "Android Process (pid 123)".
   */
  override val displayName: String
    get() =
      "${client.clientData.processName ?: client.clientData.packageName ?: "Android Process"} (pid ${client.clientData.pid})"

  override suspend fun connectJavaDebugger(
    project: Project,
    parentDisposable: Disposable,
  ): DebuggerSession {
    val promise = javaDebuggerStarter(project, client, null, detachIsDefault)
    // The completed flag lets only the first callback resume the continuation; a session that
    // arrives after cancellation is stopped instead of being left running.
    val session =
      suspendCancellableCoroutine { continuation ->
        val completed = AtomicBoolean(false)
        // Only a CancellablePromise can be cancelled here; other promises keep running and are
        // handled in onSuccess.
        continuation.invokeOnCancellation { (promise as? CancellablePromise<*>)?.cancel() }
        promise
          .onSuccess { session ->
            if (completed.compareAndSet(false, true) && continuation.isActive) {
              continuation.resume(session)
            } else {
              // Nobody is waiting for this session any more, so stop it.
              session.process?.stop(true)
            }
          }
          .onError { error ->
            if (completed.compareAndSet(false, true) && continuation.isActive) {
              continuation.resumeWithException(error)
            }
          }
      }
    // Returns only once the JDWP VM reports creation, tied to parentDisposable.
    return awaitJdwpVmCreated(session, displayName, parentDisposable)
  }
}
