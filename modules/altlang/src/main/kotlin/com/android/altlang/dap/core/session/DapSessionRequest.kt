package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapRequestTarget

/** The request a session starts with: [kind] sent to the adapter [adapterId] for [target]. */
data class DapSessionRequest(val adapterId: String, val kind: DapRequestKind, val target: DapRequestTarget) {
  companion object {
    /** A running process is attached to; a program is launched. */
    fun forTarget(descriptor: DapAdapterDescriptor, target: DapRequestTarget): DapSessionRequest =
      DapSessionRequest(
        descriptor.id,
        if (target is DapRequestTarget.ProcessId) DapRequestKind.ATTACH else DapRequestKind.LAUNCH,
        target,
      )
  }
}
