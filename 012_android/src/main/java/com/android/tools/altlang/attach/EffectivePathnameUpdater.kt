/*
 * Maps a process's region list, replacing the pathname of each region whose start address and
 * offset match the given region with the value held in the shared reference.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.MemoryRegion
import kotlin.jvm.internal.Ref

internal class EffectivePathnameUpdater(
  private val region: MemoryRegion,
  private val effectivePathname: Ref.ObjectRef<String>
) : (MemoryRegionModel.CurrentProcess, List<MemoryRegion>?) -> List<MemoryRegion>? {
  override fun invoke(
    process: MemoryRegionModel.CurrentProcess,
    currentList: List<MemoryRegion>?
  ): List<MemoryRegion>? {
    // A null list stays null, and the reference is read at call time, so a value set after
    // construction is used.
    return currentList?.map {
      if (it.startAddress == region.startAddress && it.offset == region.offset) {
        it.copy(pathname = effectivePathname.element)
      } else {
        it
      }
    }
  }
}
