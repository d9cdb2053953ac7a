/*
 * Sorts file-backed candidate regions by the header bytes read for their path. Regions whose path
 * has no header, or only an empty one, are appended to the caller's remainingRegions list and get
 * no status. Every other region is marked Elf or NotElf for this device serial and path. Elf
 * regions then go to processElfRegion along with their header.
 */
package com.android.tools.altlang.attach

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.tools.altlang.attach.device.MemoryRegion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Semaphore

/**
 * Detects ELF status for file-backed regions from their file headers.
 *
 * Regions without a non-empty header are added to [remainingRegions] instead.
 */
internal suspend fun MemoryRegionModel.classifyFileBackedRegions(
  scope: CoroutineScope,
  fileBackedCandidates: List<MemoryRegion>,
  fileHeaders: Map<String, ByteArray>,
  serialNumber: String,
  remainingRegions: MutableList<MemoryRegion>,
  pid: Int,
  thisDeviceProcess: MemoryRegionModel.CurrentProcess,
  resolverDeferred: Deferred<DapSymbolResolver?>?,
  resolver: DapSymbolResolver?,
  elfReadSemaphore: Semaphore,
  platform: DapExecutionPlatform.Device,
) {
  for (region in fileBackedCandidates) {
    val header = fileHeaders[region.pathname]
    // A missing map entry and an empty array are handled the same way, because there are no bytes
    // to test with isELF.
    if (header == null || header.isEmpty()) {
      remainingRegions += region
      continue
    }
    val status =
      if (header.isELF()) MemoryRegionModel.MemoryRegionStatus.Elf
      else MemoryRegionModel.MemoryRegionStatus.NotElf
    setMemoryRegionStatus(serialNumber, region.pathname, status)
    if (status is MemoryRegionModel.MemoryRegionStatus.Elf) {
      // NotElf regions stop after their status is recorded. Only Elf regions reach this call,
      // which takes the already-read header, the shared semaphore and the caller's scope.
      processElfRegion(
        serialNumber,
        pid,
        thisDeviceProcess,
        resolverDeferred,
        resolver,
        elfReadSemaphore,
        platform,
        region,
        header,
        scope,
      )
    }
  }
}
