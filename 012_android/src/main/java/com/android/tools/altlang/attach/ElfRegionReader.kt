/*
 * Reads a fixed-size prefix at every ELF region start address in one multi-offset request. It
 * feeds the resulting flow into an ElfRegionCollector, which matches each chunk back to its
 * regions. readElfRegions suspends until the whole flow has been collected.
 */
package com.android.tools.altlang.attach

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.tools.altlang.attach.device.MemoryRegion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Semaphore

internal class ElfRegionReader(
  private val model: MemoryRegionModel,
  private val serialNumber: String,
  private val pid: Int,
  private val startAddressToElfRegions: Map<ULong, List<MemoryRegion>>,
  private val thisDeviceProcess: MemoryRegionModel.CurrentProcess,
  private val resolverDeferred: Deferred<DapSymbolResolver?>?,
  private val resolver: DapSymbolResolver?,
  private val elfReadSemaphore: Semaphore,
  private val platform: DapExecutionPlatform.Device
) {
  suspend fun readElfRegions(scope: CoroutineScope) {
    // Asks for 4 * 4096 = 16384 bytes at each start; using the map's keys means each address is
    // requested once.
    val dataFlow =
      model.memoryReader.readMultipleOffsetProcessMemory(
        serialNumber,
        pid,
        startAddressToElfRegions.keys.toList(),
        4 * 4096
      )

    // The caller's scope is not used here; it is passed on with each region to processElfRegion.
    dataFlow.collect(
      ElfRegionCollector(
        startAddressToElfRegions,
        scope,
        serialNumber,
        pid,
        model,
        thisDeviceProcess,
        resolverDeferred,
        resolver,
        elfReadSemaphore,
        platform
      )
    )
  }
}
