/*
 * Scans a device process's memory map and classifies each mapped file by whether it looks like
 * ELF, storing results in the shared MemoryRegionModel. load fetches the raw regions, keeps the
 * readable, non-writable ones that are not deleted, records them for the process and marks .so
 * paths as LooksLikeElf. It then picks one region per unclassified path, reads memory at their
 * start addresses and hands the resulting flow to MemoryRegionFlowCollector. Any path still
 * LooksLikeElf afterwards is downgraded to Unreadable.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.MemoryRegion
import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryRegionFetcher
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import java.util.concurrent.CancellationException

class MemoryRegionLoader(
  private val launchScope: CoroutineScope,
  private val log: Logger,
  private val serialNumber: String,
  private val pid: Int,
  private val memoryRegionFetcher: ProcessMemoryRegionFetcher,
  private val model: MemoryRegionModel,
  private val thisDeviceProcess: MemoryRegionModel.CurrentProcess,
  private val memoryReader: ProcessMemoryReader,
  private val scope: CoroutineScope
) {
  suspend fun load() {
    try {
      log.info("Searching for memory regions in $serialNumber $pid")
      val rawRegions = try {
        memoryRegionFetcher.processMemoryRegions(serialNumber, pid)
      }
      catch (e: Exception) {
        // Cancellation must propagate instead of being logged as an error and turned into an empty
        // region list.
        if (e is CancellationException) {
          throw e
        }
        log.error("Error reading memory regions: $e", e)
        emptyList()
      }
      log.info("Found ${rawRegions.size} raw regions for $serialNumber $pid")
      val regionsFound = rawRegions
        .filter { !it.pathname.contains("(deleted)") }
        .filter { it.isReadable && !it.isWritable }
        .sortedWith(SharedObjectsFirstComparator())
      model.allRegions[thisDeviceProcess] = regionsFound
      for (region in regionsFound) {
        if (region.pathname.endsWith(".so")) {
          // Sets the status only when none exists, so a status found earlier is kept.
          model.setMemoryRegionStatusIfNotSet(serialNumber, region.pathname, MemoryRegionModel.MemoryRegionStatus.LooksLikeElf)
        }
      }
      val groupedByPath = regionsFound.groupBy { it.pathname }
      val reducedRegions = buildList {
        for ((pathname, regions) in groupedByPath) {
          val status = model.fileStatus[MemoryRegionModel.FileKey(serialNumber, pathname)]
          if (status != null && (status.isElf() || status is MemoryRegionModel.MemoryRegionStatus.NotElf)) {
            // Skip files whose ELF status is already known
            continue
          }
          // Prefers the region that maps file offset 0; for example, offsets 0x2000 and 0 pick the
          // 0 one, and with no zero offset the first region in sorted order is used.
          val region = regions.firstOrNull { it.offset == 0uL } ?: regions.first()
          add(region)
        }
      }
      // Several paths can share a start address, so each address maps to a list and the collector
      // receives every region at it.
      val startAddressToRegion = reducedRegions.groupBy { it.startAddress }
      try {
        memoryReader.readMultipleOffsetProcessMemory(
            serialNumber,
            pid,
            startAddressToRegion.keys.toList(),
            4
          )
          .collect(MemoryRegionFlowCollector(startAddressToRegion, log, model, serialNumber, memoryReader, pid, scope))
      }
      finally {
        // Runs even when the read fails or is cancelled, so no path handled here is left as
        // LooksLikeElf.
        for (region in reducedRegions) {
          val currentStatus = model.fileStatus[MemoryRegionModel.FileKey(serialNumber, region.pathname)]
          if (currentStatus is MemoryRegionModel.MemoryRegionStatus.LooksLikeElf) {
            model.setMemoryRegionStatus(serialNumber, region.pathname, MemoryRegionModel.MemoryRegionStatus.Unreadable)
          }
        }
      }
      log.info("Finished assigning ELF status")
    }
    catch (e: CancellationException) {
      // Cancels the launching scope as well before rethrowing.
      launchScope.cancel(e)
      throw e
    }
  }
}
