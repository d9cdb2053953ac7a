package com.android.altlang.dap.androiddebugger

import com.intellij.concurrency.currentThreadContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import org.jetbrains.annotations.VisibleForTesting

/**
 * The lifecycle guards of a held backstop [AndroidDapAttachOrchestrator.Handshake]: it is released when
 * the [parent] disposes, when the enclosing coroutine job completes with a failure or cancellation, or on
 * an explicit [settle]. Settling happens at most once and disarms the remaining guards.
 */
@VisibleForTesting
internal class LaunchBackstop(parent: Disposable, private val handshake: AndroidDapAttachOrchestrator.Handshake) {
  /**
   * Parent disposal, job completion and explicit calls can race, and the compare-and-set lets only
   * the first one act.
   */
  private val settled = AtomicBoolean(false)

  @VisibleForTesting
  internal val parentRegistration: Disposable = Disposable { settle(release = true, parentDisposing = true) }

  private val jobRegistration: DisposableHandle?

  init {
    Disposer.register(parent, parentRegistration)
    // Only failure or cancellation releases here, while normal completion keeps the handshake
    // held. Without a Job in the context there is no such guard.
    jobRegistration = currentThreadContext()[Job]?.invokeOnCompletion { cause -> if (cause != null) settle(true) }
  }

  /** Settles at most once, disarming the guards; releases the handshake if [release]. */
  fun settle(release: Boolean) {
    settle(release, false)
  }

  private fun settle(release: Boolean, parentDisposing: Boolean) {
    if (!settled.compareAndSet(false, true)) return
    // Removes the completion handler so it is not kept after settling.
    jobRegistration?.dispose()
    // The registration is already being disposed when the parent triggered the settle.
    if (!parentDisposing) {
      Disposer.dispose(parentRegistration)
    }
    if (release) {
      handshake.release()
    }
  }
}
