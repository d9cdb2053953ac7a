package com.android.tools.altlang.attach

import com.android.altlang.dap.core.symbols.DapSymbolResolver
import kotlinx.coroutines.Deferred

/**
 * Resolves the symbol resolver for the selected process context once that context is available.
 */
internal suspend fun MemoryRegionModel.awaitSymbolResolver(
  processContextDeferred: Deferred<MemoryRegionModel.SelectedProcessContext>,
  serialNumber: String,
  pid: Int,
  processName: String,
  executablePath: String,
  applicationPath: String?,
): DapSymbolResolver? {
  // Suspends until the process context is ready; if that deferred failed or was cancelled, await
  // rethrows and no resolver is built.
  val selectedProcessContext = processContextDeferred.await()
  return resolveSymbolResolver(
    serialNumber,
    pid,
    processName,
    executablePath,
    applicationPath,
    selectedProcessContext,
  )
}
