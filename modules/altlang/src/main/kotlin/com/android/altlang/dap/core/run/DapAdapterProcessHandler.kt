package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.client.DapSessionConnection
import com.intellij.execution.process.ProcessHandler

/**
 * The running adapter program [process]: its DAP connection is on its standard streams. Destroying or detaching goes
 * through the [teardown] when one is set, then ends the program.
 */
open class DapAdapterProcessHandler(val process: Process) : ProcessHandler() {
  @Volatile
  var teardown: DapAdapterTeardown? = null

  init {
    process.onExit().thenAccept { notifyProcessTerminated(it.exitValue()) }
  }

  /** The DAP connection to the adapter [descriptor] over the program's standard streams, with its [protocolExtensions]. */
  fun connectionFor(
    descriptor: DapAdapterDescriptor,
    protocolExtensions: () -> List<com.android.altlang.dap.core.adapter.DapProtocolExtension> = descriptor::protocolExtensions,
  ): DapSessionConnection =
    DapSessionConnection(process.inputStream, process.outputStream, process, protocolExtensions())

  override fun destroyProcessImpl() = end(DapAdapterTeardown.Mode.DESTROY)

  override fun detachProcessImpl() = end(DapAdapterTeardown.Mode.DETACH)

  private fun end(mode: DapAdapterTeardown.Mode) {
    val teardown = teardown ?: return process.destroy().let {}
    teardown.tearDown(mode) { process.destroy() }
  }
}
