/*
 * Classifies each chunk of process memory by the regions that start at its address, and records an
 * Unreadable, Elf or NotElf status for each region's pathname in the shared model. For an ELF
 * region it then requests a read of the whole region and parses it in a coroutine launched on the
 * given scope. A successful parse upgrades the status to ElfWithInfo, and a failed one downgrades
 * it to Unreadable. Statuses are keyed by serial number and pathname.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.MemoryRegionModel.FileKey
import com.android.tools.altlang.attach.MemoryRegionModel.MemoryRegionStatus
import com.android.tools.altlang.attach.device.MemoryRegion
import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryReader.Address
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects pairs of [Address] and [ByteArray], using the [startAddressToRegion]
 * to find the regions for each address and doing additional reads of ELF regions as needed.
 */
internal class MemoryRegionFlowCollector(
  private val startAddressToRegion: Map<ULong, List<MemoryRegion>>,
  private val log: Logger,
  private val model: MemoryRegionModel,
  private val serialNumber: String,
  private val memoryReader: ProcessMemoryReader,
  private val pid: Int,
  private val scope: CoroutineScope) : FlowCollector<Pair<Address, ByteArray>> {

  override suspend fun emit(pair: Pair<Address, ByteArray>) {
    val (address, memory) = pair
    // Lookup uses the exact start offset, so memory at an address that starts no region is logged
    // and dropped.
    val regions = startAddressToRegion[address.offset]
    if (regions == null) {
      log.warn("There was a start address--$address--with no regions")
      return
    }
    // Regions that share a start address are all classified from the same bytes.
    if (regions.size > 1) {
      log.warn("Multiple regions mapped to $address")
    }
    for (region in regions) {
      val status = when {
        // An empty chunk counts as unreadable and is checked before ELF detection.
        memory.isEmpty() -> MemoryRegionStatus.Unreadable
        model.isELF(memory) -> MemoryRegionStatus.Elf
        else -> MemoryRegionStatus.NotElf
      }
      model.setMemoryRegionStatus(serialNumber, region.pathname, status)
      if (status is MemoryRegionStatus.Elf) {
        // The read covers the full region, from startAddress for size bytes, not just the chunk
        // already emitted.
        val byteSource = memoryReader.readProcessMemoryAsync(
          serialNumber, pid, region.startAddress, region.size)
        // The parse runs in a launched coroutine, so emit does not wait for it.
        scope.launch {
          try {
            var found = false
            try {
              val elfInfo = parseElfInfo(byteSource)
              if (elfInfo != null) {
                model.setMemoryRegionStatus(serialNumber, region.pathname,
                                            MemoryRegionStatus.ElfWithInfo(elfInfo))
                found = true
              }
            } finally {
              // A region still marked as plain ELF could not be parsed.
              if (!found) {
                // The downgrade applies only while the status is still plain Elf, so an
                // ElfWithInfo written for the same pathname is kept. It also runs when parsing
                // throws.
                if (model.fileStatus[FileKey(serialNumber, region.pathname)] is MemoryRegionStatus.Elf) {
                  model.setMemoryRegionStatus(serialNumber, region.pathname,
                                              MemoryRegionStatus.Unreadable)
                }
              }
            }
          } catch (e: CancellationException) {
            // Cancelling one parse cancels the whole scope, which stops its other parse jobs, and
            // the exception is then rethrown.
            scope.cancel(e)
            throw e
          }
        }
      }
    }
  }
}
