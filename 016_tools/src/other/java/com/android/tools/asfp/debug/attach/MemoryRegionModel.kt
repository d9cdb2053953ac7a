/*
 * Builds a Swing table of the memory-mapped files that the selected process on an online, rooted
 * device maps as readable and not writable, and shows which of them are ELF images, with a short
 * build ID and a symbol-path icon. A derived property follows the device and process selection.
 * Each change cancels the prior work and starts a fresh child scope with two coroutines: one
 * fetches the regions, reads each one's first four bytes and parses ELF info, and the other polls
 * the symbol path service every second. Every status change passes through setMemoryRegionStatus,
 * which rebuilds the rows. Each change to the rows fires a whole-table event to the registered
 * listeners.
 */
package com.android.tools.asfp.debug.attach

import com.android.tools.asfp.debug.ElfInfo
import com.android.tools.asfp.debug.NativeSymbolPathService
import com.android.tools.asfp.debug.NativeSymbolPathService.NativeSymbolPath
import com.android.tools.asfp.debug.parseElfInfo
import com.android.tools.asfp.device.MemoryRegion
import com.android.tools.asfp.device.ProcessMemoryReader
import com.android.tools.asfp.device.ProcessMemoryRegionFetcher
import com.android.tools.asfp.process.impl.getPid
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.platform.util.coroutines.childScope
import fleet.multiplatform.shims.ConcurrentHashMap
import java.util.concurrent.CancellationException
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener
import javax.swing.table.TableModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves rows straight from the regions property, so each TableModel read sees whatever list
 * assignFilterRegions last stored.
 */
internal class MemoryRegionModel(
    log: Logger,
    parentScope: CoroutineScope,
    propertyGraph: PropertyGraph,
    memoryRegionFetcher: ProcessMemoryRegionFetcher,
    memoryReader: ProcessMemoryReader,
    processModel: ProcessModel,
    deviceModel: DeviceModel,
    private val nativeSymbolPathService: NativeSymbolPathService,
) : TableModel {
    /**
     * The default values form the NO_CURRENT_PROCESS sentinel, and data-class equality makes any
     * instance with an empty device and pid -1 equal to it.
     */
    private data class CurrentProcess(
        val device: String = "",
        val pid: Int = -1,
    )

    companion object {
        private val NO_CURRENT_PROCESS = CurrentProcess()
    }

    /**
     * Holds one filtered region list per process. Entries for earlier processes are removed only
     * when the selection becomes NO_CURRENT_PROCESS.
     */
    private val allRegions = ConcurrentHashMap<CurrentProcess, List<MemoryRegion>>()
    val regions = propertyGraph.property(emptyList<MemoryRegionRow>())
    /**
     * Keyed by device, path and start address, and kept across switches between processes. A
     * library mapped at the same address in a later process reuses its settled status and is not
     * read again.
     */
    private val fileStatus = ConcurrentHashMap<FileOffset, MemoryRegionStatus>()

    /**
     * Filled by the polling coroutine and emptied on every selection change, so icons reappear
     * only after the next poll.
     */
    private val buildIdToSymbolPath = ConcurrentHashMap<String, NativeSymbolPath>()
    /**
     * A region moves from LooksLikeElf (name ends in .so, not yet read) to Elf, NotElf or
     * Unreadable after its four-byte read, and then from Elf to ElfWithInfo once parsing succeeds.
     */
    private sealed class MemoryRegionStatus {
        object LooksLikeElf : MemoryRegionStatus()
        object Elf : MemoryRegionStatus()
        class ElfWithInfo(val info: ElfInfo) : MemoryRegionStatus()
        object NotElf : MemoryRegionStatus()
        object Unreadable : MemoryRegionStatus()

        // Counts only confirmed ELF magic. LooksLikeElf is false here, yet assignFilterRegions
        // still shows such rows.
        val isElf: Boolean
            get() = when(this) {
                is ElfWithInfo, is Elf -> true
                is LooksLikeElf, is Unreadable, is NotElf -> false
            }
    }
    /**
     * buildIdDisposition is the text of the Build ID column. symbolPath picks the icon and stays
     * null until a poll finds a path for the build ID.
     */
    data class MemoryRegionRow(val pathname: String, val buildIdDisposition: String, val symbolPath: NativeSymbolPath? = null)

    private val deviceProcess = propertyGraph.property(NO_CURRENT_PROCESS)

    /**
     * Owns both coroutines for the current selection, so a single cancel stops the fetching and
     * the polling together.
     */
    private var currentJobScope: CoroutineScope? = null

    private data class FileOffset(val device: String, val path: String, val startAddress: ULong)

    private fun toFileOffset(region: MemoryRegion, device: String): FileOffset =
        FileOffset(device, region.pathname, region.startAddress)

    init {
        /**
         * The value is recomputed when any listed property changes. filteredProcesses and
         * isSelectedProcessInFilteredSet only trigger that recomputation, because the lambda does
         * not read them.
         */
        deviceProcess.dependsUpon(
            deviceModel.selectedDevice,
            processModel.selectedProcess,
            processModel.filteredProcesses,
            processModel.isSelectedProcessInFilteredSet,
            deviceModel.isDeviceOnline,
            deviceModel.isDeviceRooted,
        ) {
            val device = deviceModel.selectedDevice.get()
            val process = processModel.selectedProcess.get()
            val pid = process?.getPid()

            // A device that is offline or not rooted maps to the sentinel, which cancels the work
            // and empties the table.
            if (device != null && pid != null && deviceModel.isDeviceOnline.get() && deviceModel.isDeviceRooted.get()) {
                CurrentProcess(device, pid)
            } else {
                NO_CURRENT_PROCESS
            }
        }

        /**
         * Sends a single event built from the model alone, which tells listeners that every row
         * may have changed.
         */
        regions.afterChange { listeners.forEach { it.tableChanged(TableModelEvent(this)) } }

        /**
         * Rebuilding first shows the new selection at once from the existing caches: empty for the
         * sentinel, or an earlier list if this process was fetched before.
         */
        deviceProcess.afterChange { thisDeviceProcess ->
            assignFilterRegions()

            if (thisDeviceProcess == NO_CURRENT_PROCESS) {
                currentJobScope?.cancel("No current device or process")
                currentJobScope = null
                buildIdToSymbolPath.clear()
                allRegions.clear()
                fileStatus.clear()
                return@afterChange
            }
            val serialNumber = thisDeviceProcess.device
            val pid = thisDeviceProcess.pid

            val priorJobScope = currentJobScope
            // Only the coroutines are cancelled here. fileStatus and allRegions keep their entries
            // for reuse.
            if (priorJobScope != null && priorJobScope.isActive) {
                log.info("Switched device or process: canceling prior job")
                priorJobScope.cancel("Switched device or process")
            }
            buildIdToSymbolPath.clear()

            // Because this is a child of parentScope, cancelling the parent also stops this fetch.
            val scope = parentScope.childScope("ASfP Memory Region Fetcher")
            currentJobScope = scope
            log.info("Queueing searching for memory regions in $serialNumber $pid")
            scope.launch {
                try {
                    log.info("Searching for memory regions in $serialNumber $pid")
                    // A failed fetch becomes an empty list, so the rest of the job runs and shows
                    // no rows.
                    val rawRegions = try {
                        memoryRegionFetcher.processMemoryRegions(serialNumber, pid)
                    } catch(e: Exception) {
                        log.error("Error reading memory regions: $e", e)
                        emptyList()
                    }
                    log.info("Found ${rawRegions.size} raw regions for $serialNumber $pid")

                    // Drops "(deleted)" mappings and writable or unreadable ones. Sorting on a
                    // Boolean descending puts the .so names first and keeps the order otherwise,
                    // so [a.dat, b.so] becomes [b.so, a.dat].
                    val regionsFound = rawRegions
                        .filter { region -> !region.pathname.contains("(deleted)") }
                        .filter { region -> region.isReadable && !region.isWritable }
                        .sortedByDescending { region -> region.pathname.endsWith(".so")}
                    log.info("Found ${regionsFound.size} regions for $serialNumber $pid")

                    val regionsOfInterest = regionsFound

                    // Stored before any probe so that the .so rows can appear straight away as
                    // LooksLikeElf.
                    allRegions[thisDeviceProcess] = regionsOfInterest

                    regionsOfInterest.forEach { region ->
                        if (region.pathname.endsWith(".so")) {
                            // Uses IfNotSet so that a status already settled by an earlier
                            // process, such as Elf, is not set back to LooksLikeElf.
                            setMemoryRegionStatusIfNotSet(serialNumber, region, MemoryRegionStatus.LooksLikeElf)
                        }
                    }

                    // Reads again only the regions with no status, LooksLikeElf or Unreadable;
                    // regions already settled as Elf, ElfWithInfo or NotElf are skipped.
                    val reducedRegions = regionsOfInterest.filter { region ->
                        when (val value = fileStatus[toFileOffset(region, serialNumber)]) {
                            null -> true
                            else -> when {
                                value.isElf, value is MemoryRegionStatus.NotElf -> false
                                else -> true
                            }
                        }
                    }
                    // The reader reports results by address, and several regions can start at the
                    // same address, so each address maps to a list of regions.
                    val startAddressToRegion = reducedRegions.groupBy { region -> region.startAddress }

                    // Reads four bytes at every start address and handles each result as it
                    // arrives.
                    memoryReader
                        .readMultipleOffsetProcessMemory(serialNumber, pid, startAddressToRegion.keys.toList(), 4)
                        .collect { (address, memory) ->
                            val regions = startAddressToRegion[address.offset]
                            if (regions == null) {
                                log.warn("There was a start address--$address--with no regions")
                                return@collect
                            }
                            if (regions.size > 1) {
                                log.warn("Multiple regions mapped to $address")
                            }
                            regions.forEach { region ->
                                val status = when {
                                    // An empty read marks the region Unreadable, which keeps it
                                    // eligible to be read again on a later selection.
                                    memory.isEmpty() -> MemoryRegionStatus.Unreadable
                                    isELF(memory) -> MemoryRegionStatus.Elf
                                    else -> MemoryRegionStatus.NotElf
                                }

                                setMemoryRegionStatus(serialNumber, region, status)

                                // Perform parseELFInfo concurrently
                                if (status is MemoryRegionStatus.Elf) {
                                    // Reads the whole region, from its start address across
                                    // region.size bytes, as the source for the ELF parser.
                                    val byteSource = memoryReader.readProcessMemoryAsync(serialNumber, pid, region.startAddress, region.size)
                                    scope.launch {
                                        try {
                                            val info = parseElfInfo(byteSource)
                                            if (info != null) {
                                                setMemoryRegionStatus(serialNumber, region, MemoryRegionStatus.ElfWithInfo(info))
                                            }
                                        } catch (e: CancellationException) {
                                            // A cancelled job takes the whole fetcher scope down with it
                                            scope.cancel(e)
                                            throw e
                                        }
                                    }
                                }
                            }
                        }

                    log.info("Finished assigning ELF status")

                    // Takes the regions whose status is still exactly Elf at this point, such as
                    // those whose concurrent parse has not finished or found no info, and parses
                    // them here one after another.
                    val elfRegions = regionsFound
                        .filter { fileStatus[toFileOffset(it, serialNumber)] is MemoryRegionStatus.Elf }
                    log.info("Found ${elfRegions.size} ELFs for $serialNumber $pid")

                    elfRegions.forEach { region ->
                        val byteSource = memoryReader.readProcessMemoryAsync(serialNumber, pid, region.startAddress, region.size)
                        val info = parseElfInfo(byteSource)
                        // A null result leaves the status at Elf, so the row keeps showing
                        // "Pending".
                        if (info == null) {
                            log.warn("Region should have been Elf")
                        } else {
                            setMemoryRegionStatus(serialNumber, region, MemoryRegionStatus.ElfWithInfo(info))
                        }
                    }
                    log.info("Finished assigning ELF infos")
                } catch (e: CancellationException) {
                    // A cancelled job takes the whole fetcher scope down with it
                    scope.cancel(e)
                    throw e
                }
            }

            // Runs alongside the fetch, so build IDs are picked up as soon as parsing records
            // them.
            scope.launch {
                try {
                    while (isActive) {
                        // Takes a snapshot of the distinct build IDs of all parsed regions in
                        // fileStatus, including those mapped by earlier processes.
                        val buildIds = fileStatus.values
                            .asSequence()
                            .filterIsInstance<MemoryRegionStatus.ElfWithInfo>()
                            .mapNotNull { it.info.buildId }
                            .distinct()
                            .toList()

                        var needsUiUpdate = false

                        for (buildId in buildIds) {
                            val newPath = nativeSymbolPathService.getNativeSymbolPath(buildId)
                            // put returns the previous value, so the first lookup for an ID gets
                            // null back and counts as a change.
                            val oldPath = buildIdToSymbolPath.put(buildId, newPath)

                            if (newPath != oldPath) {
                                needsUiUpdate = true
                            }
                        }

                        // Rows carry their symbol path, so a changed path needs a full rebuild on
                        // the EDT. When nothing has changed, the table is not touched.
                        if (needsUiUpdate) {
                            withContext(Dispatchers.EDT) {
                                assignFilterRegions()
                            }
                        }

                        delay(1000)
                    }
                } catch (e: CancellationException) {
                    // A cancelled job takes the whole fetcher scope down with it
                    scope.cancel(e)
                    throw e
                }
            }
        }
    }

    /**
     * Writes only when the region has no status yet, so a later or better-informed status is never
     * replaced.
     */
    private fun setMemoryRegionStatusIfNotSet(
        serialNumber: String,
        region: MemoryRegion,
        status: MemoryRegionStatus,
    ) {
        val fileOffset = toFileOffset(region, serialNumber)
        val priorStatus = fileStatus[fileOffset]
        if (priorStatus == null) {
            setMemoryRegionStatus(serialNumber, region, status)
        }
    }

    /**
     * Writes and rebuilds only on a real change. The object cases compare as singletons, but
     * ElfWithInfo is not a data class, so each new ElfWithInfo instance counts as a change.
     */
    private fun setMemoryRegionStatus(
        serialNumber: String,
        region: MemoryRegion,
        status: MemoryRegionStatus,
    ) {
        val fileOffset = toFileOffset(region, serialNumber)
        val priorStatus = fileStatus[fileOffset]
        if (status != priorStatus) {
            fileStatus[fileOffset] = status
            assignFilterRegions()
        }
    }

    /**
     * Keeps regions with status Elf, ElfWithInfo or LooksLikeElf, and leaves out regions that have
     * no status yet, NotElf or Unreadable. It then turns the kept regions into row text.
     */
    private fun assignFilterRegions() {
        val currentProcess = deviceProcess.get()
        when(currentProcess) {
            NO_CURRENT_PROCESS -> {
                regions.setIfDifferent(emptyList())
            }
            else -> {
                val resultRegions = mutableListOf<MemoryRegion>()
                // If no list exists yet for this process, the table becomes empty.
                allRegions[currentProcess]?.forEach { region ->
                    when (val status = fileStatus[toFileOffset(region, currentProcess.device)]) {
                        null -> {
                            // Still processing
                        }

                        else -> when {
                            status.isElf -> resultRegions += region

                            status is MemoryRegionStatus.LooksLikeElf -> resultRegions += region

                            else -> {}
                        }
                    }
                }

                // Equal rows collapse into one, so a library mapped in several read-only segments
                // with the same status appears once.
                regions.setIfDifferent(resultRegions
                    .map { region ->
                        when (val status = fileStatus[toFileOffset(region, currentProcess.device)]) {
                            null -> MemoryRegionRow(region.pathname, "-")
                            is MemoryRegionStatus.Elf -> MemoryRegionRow(region.pathname, "Pending")
                            is MemoryRegionStatus.NotElf -> MemoryRegionRow(region.pathname, "Not Elf")
                            is MemoryRegionStatus.LooksLikeElf -> MemoryRegionRow(region.pathname, "")
                            is MemoryRegionStatus.ElfWithInfo -> {
                                // Comes from the polling cache, so the path stays null until a
                                // poll has looked up this build ID.
                                val path = status.info.buildId?.let { buildIdToSymbolPath[it] }
                                MemoryRegionRow(region.pathname, status.info.run {
                                    // A 64-bit image with build ID "1a2b3c4d5e6f" shows
                                    // "1a2b3c4d". A 32-bit image shows "32-Bit", and one without a
                                    // build ID shows "None".
                                    if (is32Bit) {
                                        "32-Bit"
                                    } else {
                                        buildId?.take(8) ?: "None"
                                    }
                                }, path)
                            }

                            else -> MemoryRegionRow(region.pathname, "Other")
                        }
                    }.distinct()
                )
            }
        }

    }

    /**
     * Compares only bytes 1 to 3 against 'E', 'L' and 'F'. A read of fewer than four bytes gives
     * false.
     */
    private fun isELF(bytes: ByteArray): Boolean {
        return bytes.size >= 4 &&
                bytes[1].toInt().toChar() == 'E' &&
                bytes[2].toInt().toChar() == 'L' &&
                bytes[3].toInt().toChar() == 'F'
    }

    override fun getRowCount(): Int {
        return regions.get().size
    }

    override fun getColumnCount(): Int {
        return 3
    }

    override fun getColumnName(columnIndex: Int): String {
        // Column 0 has no header because it holds the symbol-path icon, column 1 the path and
        // column 2 the build ID text; an index outside 0 to 2 throws.
        return listOf("", "Libraries", "Build ID")[columnIndex]
    }

    override fun getColumnClass(columnIndex: Int): Class<*> {
        return when (columnIndex) {
            // Declaring Icon lets the table render column 0 as an icon instead of text.
            0 -> javax.swing.Icon::class.java
            else -> String::class.java
        }
    }

    override fun isCellEditable(
        rowIndex: Int,
        columnIndex: Int,
    ): Boolean {
        return false
    }

    override fun getValueAt(
        rowIndex: Int,
        columnIndex: Int,
    ): Any? {
        val regions = regions.get()
        // Returns null for a row beyond the current list, which can happen when the list shrinks
        // between the table's row count and its cell reads.
        if (rowIndex < 0 || rowIndex >= regions.size) {
            return null
        }
        val region = regions[rowIndex]
        return when(columnIndex) {
            // An empty cell means no poll has found a path yet; otherwise the icon shows found,
            // not found or not synced.
            0 -> when (region.symbolPath) {
                null -> null
                is NativeSymbolPath.Found -> AllIcons.General.InspectionsOK
                is NativeSymbolPath.NotFound -> AllIcons.General.InspectionsWarning
                is NativeSymbolPath.NotSynced -> AllIcons.Toolwindows.SettingSync
            }
            1 -> region.pathname
            2 -> region.buildIdDisposition
            else -> null
        }
    }

    /**
     * Does nothing, because isCellEditable always returns false.
     */
    override fun setValueAt(
        aValue: Any?,
        rowIndex: Int,
        columnIndex: Int,
    ) {
    }

    /**
     * Receives the full-table event fired on each change to regions. Because this is a set, a
     * listener added twice is held once.
     */
    private val listeners = mutableSetOf<TableModelListener>()

    override fun addTableModelListener(l: TableModelListener) {
        listeners.add(l)
    }

    override fun removeTableModelListener(l: TableModelListener) {
        listeners.remove(l)
    }
}
