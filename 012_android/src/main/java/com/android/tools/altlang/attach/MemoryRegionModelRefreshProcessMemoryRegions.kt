/*
 * Refreshes the model's view of one device process's memory regions and works out which mapped
 * files are ELF images. Raw regions are fetched, narrowed to read-only ELF-candidate mappings
 * ordered by size, and container mappings are rewritten or dropped using the container resolution
 * cache. The resulting list is stored in allRegions, and symbols are resolved for files already
 * known to be ELF with an identity. Files still of unknown status are reduced to representative
 * regions and classified, first from bulk file-header reads and then from process-memory reads,
 * with one Semaphore(8) shared by both stages. Along the way the code mutates model state shared
 * across refreshes: currentPlatform, currentProcessContext, containerMappingCache, allRegions,
 * fileStatus and symbolResolutions.
 */
package com.android.tools.altlang.attach

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.symbols.DapImageRef
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.tools.altlang.attach.MemoryRegionModel.ContainerMappingKey
import com.android.tools.altlang.attach.MemoryRegionModel.ContainerResolution
import com.android.tools.altlang.attach.MemoryRegionModel.FileKey
import com.android.tools.altlang.attach.MemoryRegionModel.MemoryRegionStatus
import com.android.tools.altlang.attach.device.MemoryRegion
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore

/**
 * Asynchronously retrieves the memory regions of the specified process
 * and filters them for regions that could potentially contain debug information.
 */
suspend fun MemoryRegionModel.refreshProcessMemoryRegions(
    thisDeviceProcess: MemoryRegionModel.CurrentProcess,
    processContextDeferred: Deferred<MemoryRegionModel.SelectedProcessContext?>?,
    resolverDeferred: Deferred<DapSymbolResolver?>?
) {
    coroutineScope {
        val serialNumber = thisDeviceProcess.device
        val pid = thisDeviceProcess.pid
        // An empty device or a negative pid means there is no usable process, so the function
        // returns before touching any model state.
        if (serialNumber.isEmpty() || pid < 0) {
            return@coroutineScope
        }
        // The context is taken in this order: the awaited deferred, then the model's current
        // context, then one built from serial and pid. A null deferred or a null result falls
        // through to the next choice.
        val processContext = processContextDeferred?.await()
            ?: currentProcessContext
            ?: fallbackProcessContext(serialNumber, pid)

        val platform: DapExecutionPlatform.Device = processContext.platform
        // Both fields are stored before regions are fetched, so they are updated even when
        // fetching fails.
        currentPlatform = platform
        currentProcessContext = processContext

        // Search for memory regions to parse.
        log.info("Searching for memory regions in $serialNumber $pid")
        val rawRegions = try {
            memoryRegionFetcher.processMemoryRegions(serialNumber, pid)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still cancels. Any other failure gives an
            // empty list, and the process then ends up with no stored regions.
            if (e is CancellationException) throw e
            log.error("Error reading memory regions: $e", e)
            emptyList()
        }
        log.info("Found ${rawRegions.size} raw regions for $serialNumber $pid")

        // Writable mappings are dropped. Regions are sorted by size, largest first: a region
        // spanning 0x1000–0x5000 (size 0x4000) comes before one spanning 0x1000–0x2000 (size
        // 0x1000).
        val regionsFound = rawRegions
            .filter { memoryRegion ->
                // Get readable regions only.
                memoryRegion.isReadable() && !memoryRegion.isWritable()
            }
            .filter { memoryRegion ->
                MemoryRegionModel.isElfCandidatePath(memoryRegion.pathname)
            }
            .sortedByDescending { it.endAddress - it.startAddress }

        val rewrittenRegions = mutableListOf<MemoryRegion>()
        for (region in regionsFound) {
            if (MemoryRegionModel.isContainerPath(region.pathname)) {
                // The key includes the offset, so each mapping of the same container at a
                // different offset is cached on its own.
                val key = ContainerMappingKey(serialNumber, pid, region.pathname, region.offset)
                when (val cached = containerMappingCache[key]) {
                    is ContainerResolution.Elf -> {
                        // Use the resolved effective pathname for container ELF files
                        rewrittenRegions.add(region.copy(pathname = cached.effectivePathname))
                    }
                    is ContainerResolution.NotElf -> {
                        // Already probed and rejected this container mapping -- skip
                    }
                    null -> {
                        // A non-executable mapping at offset zero is recorded as NotElf without
                        // probing, so later refreshes drop it at once through the NotElf branch.
                        if (!region.isExecutable() && region.offset == 0uL) {
                            // Memoize this container mapping as not ELF
                            containerMappingCache[key] = ContainerResolution.NotElf
                        } else {
                            // Not yet probed -- preserve the region for probing
                            rewrittenRegions.add(region)
                        }
                    }
                }
            } else {
                rewrittenRegions.add(region)
            }
        }

        // Regions are stored before classification, and the resolver step below reads this list
        // back.
        allRegions[thisDeviceProcess] = rewrittenRegions

        // Shared objects look like ELF files; only set the status if none is known yet
        // in order to avoid overriding a previous detection.
        rewrittenRegions.forEach { region ->
            if (region.pathname.endsWith(".so") || region.pathname.contains(".so (deleted)")) {
                // The checks match both "libfoo.so" and "libfoo.so (deleted)". An existing status
                // is never replaced here.
                setMemoryRegionStatusIfNotSet(serialNumber, region.pathname, MemoryRegionStatus.LooksLikeElf)
            }
        }

        // If we have a symbol resolver, attempt symbol resolution on files
        // that are already known to be ELF with an identity.
        val resolver = resolverDeferred?.await()
        if (resolver != null) {
            var updated = false
            val currentRegions = allRegions[thisDeviceProcess] ?: emptyList()
            for (region in currentRegions) {
                val key = FileKey(serialNumber, region.pathname)
                // Only files without a stored resolution are tried. A resolution that throws or
                // returns null stores nothing, so that file is tried again on the next refresh.
                if (!symbolResolutions.containsKey(key)) {
                    // If this isn't an ELF with identity, we can't resolve a symbol table for it, so skip.
                    val status = fileStatus[key] as? MemoryRegionStatus.ElfWithIdentity ?: continue
                    val resolution = runCatching {
                        resolver.resolve(
                            DapImageRef(
                                region.pathname,
                                status.identity.buildIds.firstOrNull(),
                                platform = platform
                            )
                        )
                    }.getOrNull()
                    if (resolution != null) {
                        symbolResolutions[key] = resolution
                        updated = true
                    }
                }
            }
            if (updated) {
                // Filter regions are reassigned once after the loop, and only when at least one
                // new resolution was added.
                assignFilterRegions()
            }
        }

        val reducedRegions = mutableListOf<MemoryRegion>()
        val (containerRegions, nonContainerRegions) = rewrittenRegions.partition {
            MemoryRegionModel.isContainerPath(it.pathname)
        }
        // Each non-container file contributes one region, preferring its offset-zero mapping. For
        // example, mappings at offsets 0x2000 and 0 give the one at 0; if no offset-zero mapping
        // exists, the first in size order is used.
        for ((pathname, regions) in nonContainerRegions.groupBy { it.pathname }) {
            // Exclude paths where the file is already known to be ELF or NotElf
            val status = fileStatus[FileKey(serialNumber, pathname)]
            if (status != null && (status.isElf() || status is MemoryRegionStatus.NotElf)) {
                continue
            }
            val targetRegion = regions.firstOrNull { it.offset == 0uL } ?: regions.first()
            reducedRegions.add(targetRegion)
        }
        // This applies the same rule as the cache step above: a container mapping is probed only
        // if it is executable or has a non-zero offset, and its file status is not already
        // decided.
        for (region in containerRegions) {
            val status = fileStatus[FileKey(serialNumber, region.pathname)]
            // Only executable or non-zero offset container mappings of unknown status are candidates
            if (status != null && (status.isElf() || status is MemoryRegionStatus.NotElf) ||
                !region.isExecutable() && region.offset <= 0uL
            ) {
                continue
            }
            reducedRegions.add(region)
        }

        val elfReadSemaphore = Semaphore(8)

        try {
            // Only non-container mappings at offset zero with an absolute, non-deleted path go to
            // the file-header reader. All other regions are classified through process-memory
            // reads.
            val (fileBackedCandidates, nonFileBacked) = reducedRegions.partition {
                !MemoryRegionModel.isContainerPath(it.pathname) &&
                    it.offset == 0uL &&
                    it.pathname.startsWith("/") &&
                    !it.pathname.contains("(deleted)")
            }
            val remainingRegions = nonFileBacked.toMutableList()

            if (fileBackedCandidates.isNotEmpty()) {
                // Up to 16384 bytes are requested per path. If the bulk read throws, an empty map
                // is used instead.
                val fileHeaders = runCatching {
                    memoryReader.readMultipleFileHeaders(
                        serialNumber,
                        fileBackedCandidates.map { it.pathname },
                        16384
                    )
                }.getOrDefault(emptyMap())

                // remainingRegions is handed over as a mutable list. Because this inner scope
                // waits for every child launched in it, the list is checked only after all of them
                // finish.
                coroutineScope {
                    classifyFileBackedRegions(this, fileBackedCandidates, fileHeaders, serialNumber, remainingRegions, pid,
                        thisDeviceProcess, resolverDeferred, resolver, elfReadSemaphore, platform)
                }
            }

            if (remainingRegions.isNotEmpty()) {
                // Regions are grouped by start address, so each distinct address is requested
                // once. RegionStatusCollector maps each result back to all regions at that address
                // and adds ELF hits to elfRegions.
                val startAddressToRegion = remainingRegions.groupBy { it.startAddress }
                val elfRegions = mutableListOf<MemoryRegion>()
                memoryReader.readMultipleOffsetProcessMemory(serialNumber, pid, startAddressToRegion.keys.toList(), 4)
                    .collect(RegionStatusCollector(startAddressToRegion, this@refreshProcessMemoryRegions, serialNumber, pid,
                        thisDeviceProcess, elfRegions))

                val startAddressToElfRegions = elfRegions.groupBy { it.startAddress }
                if (startAddressToElfRegions.isNotEmpty()) {
                    // elfReadSemaphore is the same instance given to the file-backed stage, so
                    // both stages draw on one budget of 8 permits.
                    coroutineScope {
                        ElfRegionReader(this@refreshProcessMemoryRegions, serialNumber, pid, startAddressToElfRegions,
                            thisDeviceProcess, resolverDeferred, resolver, elfReadSemaphore, platform).readElfRegions(this)
                    }
                }
            }
        } finally {
            // Regions that still only look like ELF could not be read.
            if (isActive) {
                // This cleanup runs whether the try block finishes or throws. The isActive check
                // skips it once the coroutine is cancelled, so an interrupted refresh does not
                // mark undecided files Unreadable.
                reducedRegions.forEach { region ->
                    val currentStatus = fileStatus[FileKey(serialNumber, region.pathname)]
                    if (currentStatus is MemoryRegionStatus.LooksLikeElf) {
                        // Only regions left as LooksLikeElf are downgraded. Files that
                        // classification settled as ELF or NotElf keep their status.
                        setMemoryRegionStatus(serialNumber, region.pathname, MemoryRegionStatus.Unreadable)
                    }
                }
            }
        }
        log.info("Finished assigning ELF status")
    }
}
