package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor

/** An adapter program the IDE starts itself, from its descriptor's command line. */
class DapServerProcessHandler(process: Process) : DapAdapterProcessHandler(process) {
  companion object {
    /** Starts the adapter of [descriptor]; its errors go nowhere, its standard streams carry DAP. */
    fun startAdapterHandler(descriptor: DapAdapterDescriptor): DapServerProcessHandler =
      DapServerProcessHandler(
        ProcessBuilder(descriptor.adapterCommand()).redirectError(ProcessBuilder.Redirect.DISCARD)
          .apply { environment().putAll(descriptor.adapterEnvironment()) }
          .start()
      )
        .also { it.startNotify() }
  }
}
