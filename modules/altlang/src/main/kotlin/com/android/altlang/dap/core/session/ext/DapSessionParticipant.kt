package com.android.altlang.dap.core.session.ext

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XDropFrameHandler
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import org.eclipse.lsp4j.debug.SourceBreakpoint

/** One add-on's part in one session; the session calls each hook at its point. Every hook does nothing by default. */
interface DapSessionParticipant {
  /** Adds to [dapBreakpoint] what [breakpoint] asks for, before it is sent in `setBreakpoints`. */
  fun decorateSourceBreakpoint(breakpoint: XLineBreakpoint<*>, dapBreakpoint: SourceBreakpoint, capabilities: DapCapabilities?) {}

  /** Called before `configurationDone` is sent to [client]; [isChild] for a child session's client. */
  suspend fun onBeforeConfigurationDone(client: DapClient, isChild: Boolean) {}

  /** The adapter's capabilities changed (first answered, or updated by a `capabilities` event). */
  fun onCapabilitiesChanged() {}

  /** What this add-on gives the session's frames and values (e.g. inline values); null for nothing. */
  fun valueTreeServices(): DapValueTreeServices? = null

  /** The session's smart step into, asked each time it is offered; null when this add-on gives none now. */
  fun smartStepIntoHandler(): XSmartStepIntoHandler<*>? = null

  /** The session's drop frame, asked each time it is offered; null when this add-on gives none now. */
  fun dropFrameHandler(): XDropFrameHandler? = null

  /** Adds this add-on's tabs to the session's Debug window. */
  fun registerTabs(ui: RunnerLayoutUi) {}

  /** Adds to the session's console (e.g. links from its lines). */
  fun configureConsole(console: ConsoleView) {}

  /** The session ended. */
  fun dispose() {}
}
