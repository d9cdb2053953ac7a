/*
 * Keeps a read-only three-column Swing table of the ELF libraries mapped by the selected process
 * on the selected device. The selection, online state and rooted state are folded into one
 * device/process key. Each change of that key cancels the previous coroutine scope and starts a
 * fresh fetch and watch. Results go into shared concurrent maps of regions, per-file statuses and
 * build-ID symbol paths. Any change to those maps schedules a debounced rebuild of the `regions`
 * rows, which notifies table listeners in turn.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.MemoryRegion
import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryRegionFetcher
import com.android.tools.altlang.attach.process.impl.getPid
import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import java.io.File
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Icon
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener
import javax.swing.table.TableModel
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Maintains a table model with the memory regions for the currently selected process.
 */
class MemoryRegionModel(
  log: Logger,
  private val parentScope: CoroutineScope,
  propertyGraph: PropertyGraph,
  memoryRegionFetcher: ProcessMemoryRegionFetcher,
  memoryReader: ProcessMemoryReader,
  processModel: ProcessModel,
  deviceModel: DeviceModel,
  private val project: Project,
) : TableModel {

  /**
   * One table row: the mapped file path, the text shown in the Build ID column, and the symbol
   * files found for its build ID.
   */
  data class MemoryRegionRow(
    val pathname: String,
    val buildIdDisposition: String,
    val symbolPaths: List<File> = listOf()
  )

  /**
   * Default values form the sentinel `NO_CURRENT_PROCESS`. Data-class equality lets it serve as a
   * map key and be compared by value.
   */
  private data class CurrentProcess(
    val device: String = "",
    val pid: Int = -1)

  companion object {
    private val NO_CURRENT_PROCESS = CurrentProcess()
  }

  /**
   * Region lists keyed by device and pid. Entries survive a process switch and are cleared only
   * when no process is selected.
   */
  private val allRegions = ConcurrentHashMap<CurrentProcess, List<MemoryRegion>>()

  /**
   * Property holding the rows for the ELF memory regions of the current process/device.
   */
  val regions = propertyGraph.property<List<MemoryRegionRow>>(listOf())

  /**
   * Progress of classifying one mapped file. `isElf` is true only once the file is confirmed, so
   * callers that also want `LooksLikeElf` must test for it separately.
   */
  private sealed class MemoryRegionStatus {
    object LooksLikeElf: MemoryRegionStatus()
    object Elf: MemoryRegionStatus()
    class ElfWithInfo(val info: ElfInfo): MemoryRegionStatus()
    object NotElf: MemoryRegionStatus()
    object Unreadable: MemoryRegionStatus()

    fun isElf(): Boolean {
      return when(this) {
        is LooksLikeElf -> false
        is Elf, is ElfWithInfo -> true
        is NotElf, is Unreadable -> false
      }
    }
  }
  /**
   * Statuses are keyed by device serial and path, not pid, so processes on one device that map the
   * same library share its status.
   */
  private data class FileKey(val serialNumber: String, val pathname: String)

  private val fileStatus = ConcurrentHashMap<FileKey, MemoryRegionStatus>()

  private val buildIdToSymbolPath = ConcurrentHashMap<String, List<File>>()

  /**
   * Leaves any existing status untouched, so a preliminary status cannot overwrite one already
   * recorded.
   */
  private fun setMemoryRegionStatusIfNotSet(serialNumber: String, pathname: String, status: MemoryRegionStatus) {
    val priorStatus = fileStatus[FileKey(serialNumber, pathname)]
    if (priorStatus == null) {
      setMemoryRegionStatus(serialNumber, pathname, status)
    }
  }

  /**
   * Writes and rebuilds only on a real change. `ElfWithInfo` is not a data class and compares by
   * identity, so every new instance counts as a change.
   */
  private fun setMemoryRegionStatus(serialNumber: String, pathname: String, status: MemoryRegionStatus) {
    val priorStatus = fileStatus[FileKey(serialNumber, pathname)]
    if (status != priorStatus) {
      fileStatus[FileKey(serialNumber, pathname)] = status
      assignFilterRegions()
    }
  }

  /**
   * Insertion-ordered, so listeners are notified in registration order and adding one twice has no
   * effect.
   */
  private val listeners = LinkedHashSet<TableModelListener>()

  private val deviceProcess = propertyGraph.property(NO_CURRENT_PROCESS)
  private var currentJobScope: CoroutineScope? = null
  private val lock = Object()
  private var updateJob: Job? = null
  private val updateCounter = AtomicInteger()

  init {
    // Any dependency change recomputes the key. The key is real only when a device and a pid exist
    // and the device is both online and rooted; otherwise it is `NO_CURRENT_PROCESS`.
    deviceProcess.dependsUpon(
      deviceModel.selectedDevice,
      processModel.selectedProcess,
      processModel.filteredProcesses,
      processModel.isSelectedProcessInFilteredSet,
      deviceModel.isDeviceOnline,
      deviceModel.isDeviceRooted) {
      val device = deviceModel.selectedDevice.get()
      val pid = processModel.selectedProcess.get()?.getPid()
      if (device != null && pid != null &&
          deviceModel.isDeviceOnline.get() &&
          deviceModel.isDeviceRooted.get()) {
        CurrentProcess(device, pid)
      }
      else {
        NO_CURRENT_PROCESS
      }
    }

    regions.afterChange {
      // An event carrying only the source tells listeners that every row may have changed.
      listeners.forEach { listener -> listener.tableChanged(TableModelEvent(this)) }
    }
    deviceProcess.afterChange { thisDeviceProcess ->
      assignFilterRegions()

      // Losing the process stops all work and drops every cache, so a later selection starts from
      // empty maps.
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
      currentJobScope?.let {
        if (it.isActive) {
          log.info("Switched device or process: canceling prior job")
          it.cancel("Switched device or process")
        }
      }

      // Symbol paths are cleared on every switch, while region and status entries are kept because
      // their keys already separate devices and processes.
      buildIdToSymbolPath.clear()

      // A fresh child scope per selection lets one cancel stop both launched coroutines together.
      val scope = parentScope.childScope("ASfP Memory Region Fetcher")
      currentJobScope = scope
      log.info("Queueing searching for memory regions in ${serialNumber} ${pid}")
      scope.launch(EmptyCoroutineContext, CoroutineStart.DEFAULT) {
        fetchMemoryRegions(this, log, serialNumber, pid, memoryRegionFetcher, this@MemoryRegionModel, thisDeviceProcess, memoryReader, scope)
      }
      scope.launch(EmptyCoroutineContext, CoroutineStart.DEFAULT) {
        watchMemoryRegions(this, this@MemoryRegionModel)
      }
    }
  }

  /**
   * Debounces rebuilds: each call takes a new counter value and cancels the pending job. Example:
   * calls numbered 5 and 6 arrive together; job 5 is cancelled, and even if it starts it sees 6
   * and skips, so only job 6 rebuilds.
   */
  private fun assignFilterRegions() {
    val current = updateCounter.incrementAndGet()
    synchronized (lock)  {
      updateJob?.cancel()
      updateJob = parentScope.launch {
        // Only the most recent request rebuilds the rows
        if (current == updateCounter.get()) {
          doAssignFilterRegions()
        }
      }
    }
  }

  private fun doAssignFilterRegions() {
    val deviceProcess = deviceProcess.get()
    if (deviceProcess == NO_CURRENT_PROCESS) {
      regions.setIfDifferent(listOf())
    }
    else {
      // Keeps only regions whose file is confirmed or suspected ELF, collapses duplicate paths
      // into one entry, and turns each into a row.
      val regionStates = allRegions[deviceProcess] ?: listOf()
      val resultRegions = regionStates
        .filter {
          val status = fileStatus[FileKey(deviceProcess.device, it.pathname)]
          status != null && (status.isElf() || status is MemoryRegionStatus.LooksLikeElf)
        }
        .map {
          Pair(it.pathname, fileStatus[FileKey(deviceProcess.device, it.pathname)])
        }
        .groupBy({ it.first }, { it.second })
        .map { entry ->
          fun rank(status: MemoryRegionStatus?): Int {
            return when(status) {
              is MemoryRegionStatus.ElfWithInfo -> 4
              is MemoryRegionStatus.Elf -> 3
              is MemoryRegionStatus.LooksLikeElf -> 2
              is MemoryRegionStatus.NotElf -> 1
              null -> 0
              else -> -1
            }
          }
          // A path mapped by several regions keeps its highest-ranked status, with `ElfWithInfo`
          // above `Elf` above `LooksLikeElf`.
          Pair(entry.key, entry.value.maxByOrNull { rank(it) })
        }
        .map {
          fun buildRow(pathname: String, status: MemoryRegionStatus?): MemoryRegionRow {
            return when(status) {
              is MemoryRegionStatus.ElfWithInfo -> {
                val symbolPaths = status.info.buildId?.let { buildIdToSymbolPath[it] } ?: listOf()
                // A 32-bit file shows "32-Bit"; otherwise the display is the first eight
                // characters of the build ID, or "None" if there is no ID.
                val baseDisp = if (status.info.is32Bit) "32-Bit" else (status.info.buildId?.take(8) ?: "None")
                // Example: build ID "0123456789ab" with three symbol files displays "01234567 +2
                // more".
                val disposition = if (symbolPaths.size > 1) "${baseDisp} +${symbolPaths.size - 1} more" else baseDisp
                MemoryRegionRow(pathname, disposition, symbolPaths)
              }

              is MemoryRegionStatus.Elf -> MemoryRegionRow(pathname, "Reading...")
              is MemoryRegionStatus.LooksLikeElf -> MemoryRegionRow(pathname, "Reading.")
              is MemoryRegionStatus.NotElf -> MemoryRegionRow(pathname, "Not Elf")
              null -> MemoryRegionRow(pathname, "-")
              else -> MemoryRegionRow(pathname, "Other")
            }
          }
          buildRow(it.first, it.second)
        }
      // The property changes only when the list differs, so an identical rebuild fires no table
      // event.
      regions.setIfDifferent(resultRegions)
    }
  }

  private fun ByteArray.isELF(): Boolean {
    return this.size >= 4 &&
           this[1].toInt().toChar() == 'E' && this[2].toInt().toChar() == 'L' && this[3].toInt().toChar() == 'F'
  }

  override fun getRowCount(): Int {
    return regions.get().size
  }

  override fun getColumnCount(): Int {
    return 3
  }

  override fun getColumnName(columnIndex: Int): String {
    // An index outside 0..2 throws from the list lookup.
    return listOf("", "Libraries", "Build ID")[columnIndex]
  }

  override fun getColumnClass(columnIndex: Int): Class<*> {
    return if (columnIndex == 0) Icon::class.java else String::class.java
  }

  override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
    return false
  }

  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
    // Reads the list once, so the bounds check and the row access use the same snapshot even if a
    // rebuild replaces it. Out-of-range rows return null.
    val rows = regions.get()
    if (rowIndex < 0 || rowIndex >= rows.size) {
      return null
    }
    val region = rows[rowIndex]
    return when (columnIndex) {
      // Rows with no symbol files get a warning icon; rows with at least one get the OK icon.
      0 -> if (region.symbolPaths.isEmpty()) AllIcons.General.InspectionsWarning else AllIcons.General.InspectionsOK
      1 -> region.pathname
      2 -> region.buildIdDisposition
      else -> null
    }
  }

  override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
    // not used
  }

  override fun addTableModelListener(l: TableModelListener) {
    listeners.add(l)
  }

  override fun removeTableModelListener(l: TableModelListener) {
    listeners.remove(l)
  }
}
