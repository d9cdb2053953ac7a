/*
 * Routes each chunk of memory read from the device process to the ELF regions starting at that
 * chunk's address. It hands each region and the chunk's bytes to the model's processElfRegion,
 * along with the fixed context it was built with: serial, pid, process, resolver sources,
 * semaphore, platform and scope. A chunk whose start address is not in the map is dropped.
 */
package com.android.tools.altlang.attach

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.tools.altlang.attach.device.MemoryRegion
import com.android.tools.altlang.attach.device.ProcessMemoryReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Semaphore

internal class ElfRegionCollector(
  private val startAddressToElfRegions: Map<ULong, List<MemoryRegion>>,
  private val scope: CoroutineScope,
  private val serialNumber: String,
  private val pid: Int,
  private val model: MemoryRegionModel,
  private val thisDeviceProcess: MemoryRegionModel.CurrentProcess,
  private val resolverDeferred: Deferred<DapSymbolResolver?>?,
  private val resolver: DapSymbolResolver?,
  private val elfReadSemaphore: Semaphore,
  private val platform: DapExecutionPlatform.Device
) : FlowCollector<Pair<ProcessMemoryReader.Address, ByteArray>> {
  override suspend fun emit(data: Pair<ProcessMemoryReader.Address, ByteArray>) {
    val address = data.first
    val memory = data.second
    val regs = startAddressToElfRegions[address.offset] ?: return
    // All regions sharing a start address get the same bytes and are processed one after another
    // in list order.
    regs.forEach {
      model.processElfRegion(
        serialNumber,
        pid,
        thisDeviceProcess,
        resolverDeferred,
        resolver,
        elfReadSemaphore,
        platform,
        it,
        memory,
        scope
      )
    }
  }
}
