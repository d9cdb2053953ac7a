package com.android.tools.altlang.attach

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import com.android.altlang.dap.core.symbols.DapSymbolResolver

/**
 * Cancels the given scope when the current refresh task is cancelled.
 *
 * Rethrows the original cancellation so coroutine semantics stay intact.
 */
internal suspend fun MemoryRegionModel.refreshRegionsCancellable(
  scope: CoroutineScope,
  process: MemoryRegionModel.CurrentProcess,
  processContextDeferred: Deferred<MemoryRegionModel.SelectedProcessContext>,
  resolverDeferred: Deferred<DapSymbolResolver?>,
) {
  try {
    refreshProcessMemoryRegions(process, processContextDeferred, resolverDeferred)
  } catch (e: CancellationException) {
    // Cancelling the scope also stops the other coroutines running in it.
    scope.cancel(e)
    // Rethrowing keeps this coroutine cancelled; swallowing it would let callers continue as if
    // the refresh completed.
    throw e
  }
}
