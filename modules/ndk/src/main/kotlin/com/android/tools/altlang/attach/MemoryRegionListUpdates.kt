package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.MemoryRegion
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.symbols.DapSymbolResolver

/** The list with each entry at [region]'s start address and offset replaced by [update] of it. */
internal fun List<MemoryRegion>.withReplacedRegion(region: MemoryRegion, update: (MemoryRegion) -> MemoryRegion): List<MemoryRegion> =
  map { if (it.startAddress == region.startAddress && it.offset == region.offset) update(it) else it }

/**
 * Identifies the ELF image whose first [bytes] were read at [region] ([ElfRegionLoader]), in [scope], holding a permit of
 * [elfReadSemaphore].
 */
internal fun MemoryRegionModel.processElfRegion(
  serialNumber: String,
  pid: Int,
  thisDeviceProcess: MemoryRegionModel.CurrentProcess,
  resolverDeferred: Deferred<DapSymbolResolver?>?,
  resolver: DapSymbolResolver?,
  elfReadSemaphore: Semaphore,
  platform: DapExecutionPlatform.Device,
  region: MemoryRegion,
  bytes: ByteArray,
  scope: CoroutineScope,
) {
  scope.launchCancellable {
    elfReadSemaphore.withPermit {
      ElfRegionLoader(scope, region, bytes, serialNumber, pid, this@processElfRegion, thisDeviceProcess, resolverDeferred, resolver,
        elfReadSemaphore, platform).load()
    }
  }
}

/** Launches [block] in [context] (the IO dispatcher by default); its cancellation also cancels this scope. */
fun CoroutineScope.launchCancellable(context: CoroutineContext = Dispatchers.IO, block: suspend CoroutineScope.() -> Unit): Job =
  launch(context) {
    try {
      block()
    } catch (e: CancellationException) {
      this@launchCancellable.cancel(e)
      throw e
    }
  }
