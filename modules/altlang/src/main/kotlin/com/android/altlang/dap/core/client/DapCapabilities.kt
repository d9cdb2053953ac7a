package com.android.altlang.dap.core.client

import org.eclipse.lsp4j.debug.Capabilities

/** What the adapter said it supports in its `initialize` response (absent flags are null). */
data class DapCapabilities(
  val supportsConfigurationDoneRequest: Boolean? = null,
  val supportsConditionalBreakpoints: Boolean? = null,
  val supportsStepInTargetsRequest: Boolean? = null,
  val supportsRestartFrame: Boolean? = null,
  val exceptionBreakpointFilters: List<ExceptionFilter> = emptyList(),
) {
  /** One exception breakpoint filter the adapter offers; [default] ones are on unless the user turns them off. */
  data class ExceptionFilter(val filter: String, val label: String, val default: Boolean)

  companion object {
    fun from(capabilities: Capabilities?): DapCapabilities? = capabilities?.let { caps ->
      DapCapabilities(
        supportsConfigurationDoneRequest = caps.supportsConfigurationDoneRequest,
        supportsConditionalBreakpoints = caps.supportsConditionalBreakpoints,
        supportsStepInTargetsRequest = caps.supportsStepInTargetsRequest,
        supportsRestartFrame = caps.supportsRestartFrame,
        exceptionBreakpointFilters = caps.exceptionBreakpointFilters.orEmpty().map {
          ExceptionFilter(it.filter, it.label, it.default_ == true)
        },
      )
    }
  }
}
