package com.android.altlang.dap.core.session.ext

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.eclipse.lsp4j.debug.SourceBreakpoint

/** One add-on's part in one session; the session calls each hook at its point. Every hook does nothing by default. */
interface DapSessionParticipant {
  /** Adds to [dapBreakpoint] what [breakpoint] asks for, before it is sent in `setBreakpoints`. */
  fun decorateSourceBreakpoint(breakpoint: XLineBreakpoint<*>, dapBreakpoint: SourceBreakpoint, capabilities: DapCapabilities?) {}

  /** Called before `configurationDone` is sent to [client]; [isChild] for a child session's client. */
  suspend fun onBeforeConfigurationDone(client: DapClient, isChild: Boolean) {}

  /** The adapter's capabilities changed (first answered, or updated by a `capabilities` event). */
  fun onCapabilitiesChanged() {}
}
