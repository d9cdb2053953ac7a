/*
 * Classifies each chunk read at a region start as Unreadable (no bytes), Elf or NotElf, and
 * records the result. Plain paths get a per-path status in the model. Container paths found not to
 * be ELF are cached as NotElf, and their region is removed from the process's region list before
 * filters are reassigned. Elf regions are appended to the caller's list for a later pass.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.MemoryRegion
import com.android.tools.altlang.attach.device.ProcessMemoryReader

import kotlinx.coroutines.flow.FlowCollector

/**
 * This class is used to collect regions and check the memory's status. Then it will set the region
 * status and collect the elf regions with it.
 */
internal class RegionStatusCollector(
  private val startAddressToRegion: Map<ULong, List<MemoryRegion>>,
  private val model: MemoryRegionModel,
  private val serialNumber: String,
  private val pid: Int,
  private val thisDeviceProcess: MemoryRegionModel.CurrentProcess,
  private val elfRegions: MutableList<MemoryRegion>
) : FlowCollector<Pair<ProcessMemoryReader.Address, ByteArray>> {
  override suspend fun emit(data: Pair<ProcessMemoryReader.Address, ByteArray>) {
    val address = data.first
    val memory = data.second
    val regs = startAddressToRegion[address.offset]
    if (regs != null) {
      // Duplicate regions at one start are only logged; each is still classified from the same
      // bytes.
      if (regs.size > 1) {
        model.log.warn("Multiple regions mapped to $address")
      }
      regs.forEach { region ->
        val status: MemoryRegionModel.MemoryRegionStatus =
          if (memory.isEmpty()) {
            // Empty bytes are taken as a failed read, so the ELF check is skipped.
            MemoryRegionModel.MemoryRegionStatus.Unreadable
          } else if (with(model) { memory.isELF() }) {
            MemoryRegionModel.MemoryRegionStatus.Elf
          } else {
            MemoryRegionModel.MemoryRegionStatus.NotElf
          }
        val pathname = region.pathname
        if (!MemoryRegionModel.isContainerPath(pathname)) {
          model.setMemoryRegionStatus(serialNumber, pathname, status)
        } else {
          // An Elf container region gets no per-path status or cache entry here; it only reaches
          // elfRegions below.
          if (status is MemoryRegionModel.MemoryRegionStatus.NotElf ||
            status is MemoryRegionModel.MemoryRegionStatus.Unreadable) {
            val key =
              MemoryRegionModel.ContainerMappingKey(
                serialNumber,
                pid,
                pathname,
                region.offset
              )
            // Keying on pid and the region's file offset keeps different mappings of the same
            // container path apart.
            model.containerMappingCache.put(key, MemoryRegionModel.ContainerResolution.NotElf)
            model.allRegions.compute(thisDeviceProcess, SameRegionRemover(region))
            // Filters are reassigned right after the removal so that they match the shrunk region
            // list.
            model.assignFilterRegions()
          }
        }
        if (status is MemoryRegionModel.MemoryRegionStatus.Elf) {
          elfRegions.add(region)
        }
      }
    } else {
      model.log.warn("There was a start address--$address--with no regions")
    }
  }
}
