package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.impl.getName
import com.android.tools.altlang.attach.process.impl.getPersistableName
import com.android.tools.altlang.attach.process.impl.getPid
import com.android.tools.altlang.attach.process.impl.isJava
import com.android.tools.altlang.attach.process.impl.isKernelThread
import com.android.tools.altlang.attach.process.impl.parseProcessInfoPersistableName
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener
import javax.swing.table.TableModel

/**
 * Model for managing state related to rows in the process table.
 *
 * Row selection combines a few inputs and outputs:
 *
 * - It remembers and restores the most recent process picked, whenever the process list is updated.
 * - If a process is selected, that takes precedence over the preferred process.
 */
class ProcessModel(propertyGraph: PropertyGraph, val filterModel: FilterModel, private val deviceModel: DeviceModel, private val columns: List<ProcessInfoColumn<*>> = ProcessInfoColumn.DEFAULT_COLUMNS) : TableModel {
  /**
   * Processes known to exist for the selected device.
   */
  val allProcesses: GraphProperty<List<ProcessInfo>> = propertyGraph.property(emptyList())

  /**
   * Processes after applying all filters.
   */
  val filteredProcesses: GraphProperty<List<ProcessInfo>> = propertyGraph.property(emptyList())

  /**
   * If true, include non-java processes in the table.
   */
  val showSystemProcesses: GraphProperty<Boolean> = propertyGraph.property(false)

  /**
   * The process selected by the user, or null.
   */
  val selectedProcess: GraphProperty<ProcessInfo?> = propertyGraph.property(null)

  /**
   * The preferred process, possibly as recalled from persisted properties.
   */
  val preferredProcess: GraphProperty<ProcessInfo?> = propertyGraph.property(null)

  /**
   * Whether to auto-scroll the preferred process into view.
   */
  val makePreferredProcessVisible: GraphProperty<Boolean> = propertyGraph.property(false)

  /**
   * Whether to transfer the prior selection and continue to track it.
   */
  val restoreSelection: GraphProperty<Boolean> = propertyGraph.property(false)

  /**
   * True when a device is selected and a process with the PID of [selectedProcess] is among [filteredProcesses].
   */
  val isSelectedProcessInFilteredSet: GraphProperty<Boolean> = propertyGraph.property(false)

  private val listeners: MutableSet<TableModelListener> = mutableSetOf()

  init {
    // Dependent properties
    deviceModel.selectedDevice.afterChange {
      // Clearing the selection on a device switch makes the next setProcesses fall back to
      // preferredProcess.
      selectedProcess.set(null)
    }

    filteredProcesses.dependsUpon(allProcesses, filterModel.filterText, showSystemProcesses) {
      computeFilteredProcesses()
    }

    filteredProcesses.afterChange {
      // Any change to the filtered list is reported as a whole-table change, so listeners redraw
      // every row.
      listeners.forEach { it.tableChanged(TableModelEvent(this)) }
    }

    isSelectedProcessInFilteredSet.dependsUpon(selectedProcess, deviceModel.selectedDevice, filteredProcesses) {
      val info = selectedProcess.get()
      val pid = info?.getPid()
      // Matching by PID rather than object equality keeps this true when a refresh supplies a new
      // ProcessInfo for the same process.
      deviceModel.selectedDevice.get() != null &&
      pid != null &&
      filteredProcesses.get().any { it.getPid() == pid }
    }
  }

  fun getColumnInfo(columnIndex: Int): ProcessInfoColumn<*> {
    return columns[columnIndex]
  }

  /**
   * Convenience function for discovering the processes by row index.
   */
  fun getProcessAt(rowIndex: Int): ProcessInfo? {
    // A row index of -1 means no row is selected, so it yields null rather than throwing.
    if (rowIndex == -1 || rowIndex >= rowCount) {
      return null
    }

    return filteredProcesses.get()[rowIndex]
  }

  /**
   * Locate the row holding [process], or -1.
   *
   * Tries to use object equality.
   * If not found, tries matching process ID and name.
   * If still not found, looks for any process with the same name.
   */
  fun rowOfProcess(process: ProcessInfo): Int {
    var row = filteredProcesses.get().indexOfFirst { it == process }
    if (row != -1) {
      return row
    }

    val pid: Int = process.getPid()
    val name: String = process.getName()

    row = filteredProcesses.get().indexOfFirst { it.getPid() == pid && it.getName() == name }
    if (row != -1) {
      return row
    }

    // A name-only match may be a different process with the same name. The first one in filtered
    // order wins.
    return filteredProcesses.get().indexOfFirst { it.getName() == name }
  }

  /**
   * Applies the updated process list.
   *
   * This attempts to apply the [selectedProcess];
   * if there is no selection, it falls back to the [preferredProcess].
   *
   * If that prior process is not found among the filtered processes, [selectedProcess] is cleared.
   * Callers should query [selectedProcess] after updates to determine the result.
   *
   * This method also updates [preferredProcess] to the most recent result.
   * If the newly selected process is not null, this method also sets [restoreSelection].
   * If ALSO it differs from the prior process, this method also sets [makePreferredProcessVisible].
   */
  fun setProcesses(processes: List<ProcessInfo>) {
    // Capture the prior choice before the list changes. Updating allProcesses recomputes
    // filteredProcesses, and setSelectedProcess may then clear selectedProcess.
    val priorProcess = selectedProcess.get() ?: preferredProcess.get()

    // This must run before setSelectedProcess so that rowOfProcess searches the newly filtered
    // rows rather than the old ones.
    allProcesses.setIfDifferent(processes)

    val processSet = setSelectedProcess(priorProcess)

    // With no match, the prior process stays preferred, so it can be restored once it appears in a
    // later list.
    preferredProcess.setIfDifferent(processSet ?: priorProcess)

    if (processSet != null) {
      restoreSelection.set(true)

      // A match that differs from the prior object, such as the same name under a new PID, scrolls
      // the row into view.
      if (priorProcess != processSet) {
        makePreferredProcessVisible.set(true)
      }
    }
  }

  /**
   * Attempt to set [selectedProcess] to the matching process in the table.
   *
   * If there is no matching row, this method sets [selectedProcess] to null.
   *
   * Returns the value of [selectedProcess] after mutation.
   */
  private fun setSelectedProcess(process: ProcessInfo?): ProcessInfo? {
    if (process == null) {
      selectedProcess.set(null)
      return null
    }
    else {
      val row = rowOfProcess(process)
      if (row == -1) {
        selectedProcess.set(null)
        return null
      }
      else {
        val actualProcess = getProcessAt(row)
        // Store the instance from the table, not the argument, so later equality lookups in
        // rowOfProcess hit on the first try.
        selectedProcess.setIfDifferent(actualProcess)
        return actualProcess
      }
    }
  }

  fun computeFilteredProcesses(): List<ProcessInfo> {
    val filter = filterModel.filterText.get()
    val showSystem = showSystemProcesses.get()

    // An empty filter keeps every process. Kernel threads are always dropped, even when system
    // processes are shown.
    return allProcesses.get()
      .filter { filter.isEmpty() || it.anyFieldContains(filter) }
      .filter { showSystem || it.isJava() }
      .filter { !it.isKernelThread() }
  }

  //region TableModel

  override fun getRowCount(): Int {
    return filteredProcesses.get().size
  }

  override fun getColumnCount(): Int {
    return columns.size
  }

  override fun getColumnName(columnIndex: Int): String {
    return columns[columnIndex].presentationName
  }

  override fun getColumnClass(columnIndex: Int): Class<*> {
    return columns[columnIndex].type
  }

  override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
    return false
  }

  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
    // Row indexes refer to filteredProcesses, not allProcesses.
    return columns[columnIndex].processValue(filteredProcesses.get()[rowIndex])
  }

  override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int): Nothing {
    error("Not editable")
  }

  override fun addTableModelListener(l: TableModelListener) {
    listeners.add(l)
  }

  override fun removeTableModelListener(l: TableModelListener) {
    listeners.remove(l)
  }

  //endregion

  fun load(properties: PropertiesComponent) {
    // Only "1" means true, so a missing or unexpected value hides system processes.
    showSystemProcesses.setIfDifferent(properties.getValue(DEBUGGABLE_SHOW_SYSTEM_PROCESSES) == "1")
    preferredProcess.setIfDifferent(properties.getValue(DEBUGGABLE_PROCESS_PROPERTY).parseProcessInfoPersistableName())
  }

  fun save(properties: PropertiesComponent) {
    // The saved process is the current selection, not preferredProcess, so saving with nothing
    // selected stores null.
    val info = selectedProcess.get()
    properties.setValue(DEBUGGABLE_PROCESS_PROPERTY, info?.getPersistableName())
    properties.setValue(DEBUGGABLE_SHOW_SYSTEM_PROCESSES, if (showSystemProcesses.get()) "1" else "0")
  }

  companion object {
    private const val DEBUGGABLE_PROCESS_PROPERTY = "asfp.attach.process"
    private const val DEBUGGABLE_SHOW_SYSTEM_PROCESSES = "asfp.attach.showSystemProcesses"
  }
}
