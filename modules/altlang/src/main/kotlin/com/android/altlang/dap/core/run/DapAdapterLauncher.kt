package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.client.DapSessionConnection

object DapAdapterLauncher {
  /** Starts the adapter of [descriptor] in [workingDirectory] (the IDE's own when null), speaking DAP on its standard streams. */
  fun spawn(descriptor: com.android.altlang.dap.core.adapter.DapAdapterDescriptor, workingDirectory: String?): DapServerProcessHandler =
    DapServerProcessHandler(
      ProcessBuilder(descriptor.adapterCommand()).redirectError(ProcessBuilder.Redirect.DISCARD)
        .directory(workingDirectory?.let { java.io.File(it) }?.takeIf { it.isDirectory })
        .apply { environment().putAll(descriptor.adapterEnvironment()) }
        .start()
    ).also { it.startNotify() }

  /** Opens the DAP connection [connect] makes to the started adapter [handler]; a failure ends the adapter. */
  fun connect(handler: DapAdapterProcessHandler, connect: DapAdapterProcessHandler.() -> DapSessionConnection): DapSessionConnection =
    try {
      handler.connect()
    } catch (t: Throwable) {
      handler.destroyProcess()
      throw t
    }
}
