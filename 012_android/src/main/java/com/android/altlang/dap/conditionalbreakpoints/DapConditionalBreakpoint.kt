package com.android.altlang.dap.conditionalbreakpoints

import com.android.altlang.dap.core.client.DapCapabilities
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * Language-agnostic conditional-breakpoint support: copies an [XLineBreakpoint]'s condition onto
 * the DAP [SourceBreakpoint], but only when the adapter opted in.
 *
 * The condition is passed through verbatim: the raw expression text is put on
 * `SourceBreakpoint.condition` as-is, and the adapter is left to evaluate it.
 */
object DapConditionalBreakpoint {

    /**
     * Write [breakpoint]'s condition (verbatim, no language wrapping) onto [dapBreakpoint], iff the
     * adapter advertised `supportsConditionalBreakpoints` in [capabilities]. A null/blank expression
     * clears the field.
     */
    fun decorate(breakpoint: XLineBreakpoint<*>, dapBreakpoint: SourceBreakpoint, capabilities: DapCapabilities?) {
        // `!= true` treats null capabilities, an unset flag and false alike. Returning here leaves
        // dapBreakpoint.condition untouched, so the blank-clears rule below applies only to
        // adapters that opted in.
        if (capabilities?.supportsConditionalBreakpoints != true) return

        // A blank expression means "no condition".
        dapBreakpoint.condition = breakpoint.conditionExpression?.expression?.ifBlank { null }
    }
}
