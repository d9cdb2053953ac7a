package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.client.DapSessionConnection

object DapAdapterLauncher {
  /** Opens the DAP connection [connect] makes to the started adapter [handler]; a failure ends the adapter. */
  fun connect(handler: DapAdapterProcessHandler, connect: DapAdapterProcessHandler.() -> DapSessionConnection): DapSessionConnection =
    try {
      handler.connect()
    } catch (t: Throwable) {
      handler.destroyProcess()
      throw t
    }
}
