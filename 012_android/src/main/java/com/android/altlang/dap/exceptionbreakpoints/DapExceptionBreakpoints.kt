package com.android.altlang.dap.exceptionbreakpoints

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments
import java.util.concurrent.CancellationException

/**
 * Adapter-default exception breakpoints: once the adapter advertised its
 * [DapCapabilities.exceptionBreakpointFilters], apply the ones it asks to have on **by default**
 * (`default == true`) by sending `setExceptionBreakpoints(filters)`. This only relays the
 * adapter's choice; the adapter is the source of truth for which filters exist and which default on.
 */
object DapExceptionBreakpoints {
    private val log: Logger = logger<DapExceptionBreakpoints>()

    /**
     * The filter ids the adapter asks to enable by default, from its advertised
     * [DapCapabilities.exceptionBreakpointFilters] (`default == true`). Order preserved; an
     * adapter that advertised nothing (no filters, or no capabilities yet) yields an empty list.
     */
    fun adapterDefaults(capabilities: DapCapabilities?): List<String> =
        capabilities?.exceptionBreakpointFilters
            ?.filter { it.default }
            ?.map { it.filter }
            .orEmpty()

    /**
     * Apply [capabilities]' adapter-default filters. [previouslyApplied] is the desired set we last
     * sent (`null` = not sent yet). Sends `setExceptionBreakpoints(desired)` unless it matches what
     * was last sent, or there is nothing to announce and nothing was sent before. Returns the
     * desired set now on the wire (the caller stores it), or [previouslyApplied] unchanged on no-op.
     *
     * A send failure is logged, never thrown (except cancellation), and [previouslyApplied] is
     * returned.
     */
    suspend fun applyDefaults(
        capabilities: DapCapabilities?,
        client: DapClient,
        previouslyApplied: List<String>? = null,
    ): List<String>? {
        // This is compared to previouslyApplied by list equality, so the same ids in another order
        // count as a change and are sent again.
        val desired = adapterDefaults(capabilities)
        // No-op when unchanged, or when there is nothing to announce and nothing was sent yet.
        if (desired == previouslyApplied || (desired.isEmpty() && previouslyApplied == null)) {
            // Example: defaults ["a"] after ["a"] was sent returns with no send. Empty defaults
            // with null skips, but empty defaults after ["a"] sends an empty list to clear it.
            return previouslyApplied
        }
        try {
            client.setExceptionBreakpoints(SetExceptionBreakpointsArguments().apply { filters = desired.toTypedArray() })
            return desired
        } catch (t: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being logged as a send
            // failure.
            if (t is CancellationException) throw t
            log.warn("Failed to apply adapter-default exception filters $desired", t)
        }
        // Keeping the old value means the next call with the same defaults still differs and
        // retries the send.
        return previouslyApplied
    }
}
