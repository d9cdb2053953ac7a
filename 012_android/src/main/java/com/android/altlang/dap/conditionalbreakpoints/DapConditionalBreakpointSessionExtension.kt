package com.android.altlang.dap.conditionalbreakpoints

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionExtension
import com.android.altlang.dap.core.session.ext.DapSessionParticipant
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * Conditional-breakpoint support - language-agnostic: the condition is passed through verbatim for
 * the adapter to evaluate. The one thing this feeds is [DapSessionParticipant
 * .decorateSourceBreakpoint]: write the [XLineBreakpoint]'s condition (raw expression text,
 * verbatim) onto the DAP `condition` field - iff the adapter opted in via
 * `supportsConditionalBreakpoints`. The participant is attached unconditionally and the capability
 * is checked per breakpoint inside [DapConditionalBreakpoint].
 */
class DapConditionalBreakpointSessionExtension : DapSessionExtension {

    /**
     * One shared instance serves every session and context is ignored. This holds only while
     * Participant keeps no state; capabilities come per call, so attach needn't wait for them.
     */
    override fun attach(context: DapSessionContext): DapSessionParticipant = Participant

    /** Stateless: DAP condition is a plain expression, fine for every language here. */
    private object Participant : DapSessionParticipant {
        override fun decorateSourceBreakpoint(breakpoint: XLineBreakpoint<*>, dapBreakpoint: SourceBreakpoint, capabilities: DapCapabilities?) {
            // Capabilities are passed on unchanged; a null value makes decorate a no-op.
            DapConditionalBreakpoint.decorate(breakpoint, dapBreakpoint, capabilities)
        }
    }
}
