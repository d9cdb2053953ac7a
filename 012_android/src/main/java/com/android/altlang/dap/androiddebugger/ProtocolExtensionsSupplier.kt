/*
 * Exposes the descriptor's protocol extensions as a no-argument function, which calls the
 * descriptor again each time it is invoked.
 */
package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.core.adapter.DapProtocolExtension
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor

internal class ProtocolExtensionsSupplier(
  private val descriptor: LldbBuiltinAdapterDescriptor,
) : () -> List<DapProtocolExtension> {
  override fun invoke(): List<DapProtocolExtension> = descriptor.protocolExtensions()
}
