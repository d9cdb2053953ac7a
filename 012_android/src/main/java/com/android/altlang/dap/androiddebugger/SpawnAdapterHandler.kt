/*
 * Starts the descriptor's adapter as a server process and returns its handler, reading the project
 * from the orchestrator only when invoked.
 */
package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.core.run.DapAdapterLauncher
import com.android.altlang.dap.core.run.DapServerProcessHandler
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor
import kotlinx.coroutines.CoroutineScope

/**
 * Spawns the adapter for [descriptor] in the project's base directory.
 */
internal class SpawnAdapterHandler(
  private val descriptor: LldbBuiltinAdapterDescriptor,
  private val orchestrator: AndroidDapAttachOrchestrator,
) {
  /**
   * The base path is passed unchanged to DapAdapterLauncher.spawn, with no check here.
   */
  suspend fun invoke(scope: CoroutineScope): DapServerProcessHandler =
    DapAdapterLauncher.spawn(descriptor, orchestrator.project.basePath)
}
