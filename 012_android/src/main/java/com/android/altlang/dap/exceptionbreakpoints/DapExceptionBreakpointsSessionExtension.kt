package com.android.altlang.dap.exceptionbreakpoints

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionExtension
import com.android.altlang.dap.core.session.ext.DapSessionParticipant
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * DAP session participant that pushes the default exception-breakpoint filters
 * to the adapter.
 *
 * Applies them in [onBeforeConfigurationDone] (child sessions get the defaults
 * without tracking; the main session records the applied list), and again from
 * [onCapabilitiesChanged] for the active client and every sibling session.
 */
class DapExceptionBreakpointsSessionExtension : DapSessionExtension {
    override fun attach(context: DapSessionContext): DapSessionParticipant = Participant(context)

    private class Participant(private val context: DapSessionContext) : DapSessionParticipant {
        // Filter list returned by the last applyDefaults call for the main session.
        @Volatile
        private var appliedFilters: List<String>? = null
        private val mutex = Mutex()

        override suspend fun onBeforeConfigurationDone(client: DapClient, isChild: Boolean) {
            // Child sessions pass null and never touch appliedFilters, so they skip the mutex.
            if (isChild) {
                DapExceptionBreakpoints.applyDefaults(context.capabilities(), client, null)
                return
            }
            mutex.withLock {
                appliedFilters = DapExceptionBreakpoints.applyDefaults(
                    context.capabilities(),
                    client,
                    appliedFilters,
                )
            }
        }

        override fun onCapabilitiesChanged() {
            // Runs asynchronously. This returns before any filters are sent, and the mutex orders
            // this work against onBeforeConfigurationDone.
            context.coroutineScope.launch {
                mutex.withLock {
                    val caps = context.capabilities()
                    // Captured once so the active client and every sibling are given the same
                    // prior list, whatever applyDefaults returns for the active client.
                    val previous = appliedFilters
                    val applied = DapExceptionBreakpoints.applyDefaults(
                        caps,
                        context.activeClient(),
                        previous,
                    )
                    // Re-apply to every sibling session using the filters known
                    // before this update.
                    context.fanOutToSiblings { sibling ->
                        DapExceptionBreakpoints.applyDefaults(caps, sibling, previous)
                    }
                    // Stored only after the fan-out, so the sibling calls above never receive this
                    // update's result as their previous list.
                    appliedFilters = applied
                }
            }
        }
    }
}
