package com.android.tools.idea.concurrency

import com.intellij.openapi.project.DumbService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Listener that clears the dumb mode flag and notifies the flow when dumb mode is exited.
 */
internal class SmartModeListener(
    private val wasInDumbMode: AtomicBoolean,
    private val callbackFlow: CallbackFlowWithDisposableScope<Unit>,
) : DumbService.DumbModeListener {
      override fun exitDumbMode() {
        // Cleared before sending, so a collector woken by this signal already reads the flag as
        // false.
        wasInDumbMode.set(false)
        callbackFlow.trySend(Unit)
      }
    }
