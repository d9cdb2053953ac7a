/*
 * Filters a process's region list, dropping each region whose start address and offset both equal
 * the given region's; a null list stays null.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.MemoryRegion

internal class SameRegionRemover(
  private val region: MemoryRegion
) : (MemoryRegionModel.CurrentProcess, List<MemoryRegion>?) -> List<MemoryRegion>? {
  override fun invoke(
    process: MemoryRegionModel.CurrentProcess,
    currentList: List<MemoryRegion>?
  ): List<MemoryRegion>? {
    return currentList?.filter {
      // Keeps a region if either field differs.
      it.startAddress != region.startAddress || it.offset != region.offset
    }
  }
}
