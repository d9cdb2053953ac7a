package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.core.run.DapAdapterTeardown
import com.android.ddmlib.Client
import com.intellij.util.application

/**
 * A [DapAdapterTeardown] wrapper that applies the [delegate]'s teardown and then, on [DapAdapterTeardown.Mode.DESTROY] only, kills the debugged app via
 * [Client.kill]. Other modes leave the app running.
 *
 * On the EDT the kill runs on a pooled thread; otherwise it runs synchronously. In both cases a failed kill is ignored and [onComplete] still fires
 * afterward.
 */
class KillClientOnDestroyTeardown(
  private val delegate: DapAdapterTeardown,
  private val client: Client,
) : DapAdapterTeardown {
  override val detachIsDefault: Boolean
    get() = delegate.detachIsDefault

  override fun tearDown(
    mode: DapAdapterTeardown.Mode,
    onComplete: () -> Unit,
  ) {
    // The kill waits for the delegate's own teardown to finish, so the delegate never runs against
    // an app that has already been killed.
    delegate.tearDown(mode) {
      if (mode != DapAdapterTeardown.Mode.DESTROY) {
        onComplete()
        return@tearDown
      }
      // With no IntelliJ application available, the kill runs inline on the current thread.
      val app = runCatching { application }.getOrNull()
      // The blocking kill is moved off the EDT so it cannot stall the UI thread.
      if (app != null && app.isDispatchThread) {
        app.executeOnPooledThread {
          try {
            runCatching { client.kill() } // best-effort: a failed kill is ignored
          } finally {
            onComplete()
          }
        }
      } else {
        try {
          runCatching { client.kill() } // best-effort: don't let a failed kill block the close
        } finally {
          onComplete()
        }
      }
    }
  }
}
