package com.android.tools.altlang.attach

import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.targets.DapIdentifyQuery
import com.android.altlang.dap.targets.DapTargetMatch
import com.android.altlang.dap.targets.DapTargets
import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.ProcessTargetInfo
import com.android.tools.altlang.attach.process.impl.ZYGOTES
import com.android.tools.altlang.attach.process.impl.applicationPath
import com.android.tools.altlang.attach.process.impl.isJava
import com.android.tools.altlang.attach.process.impl.isKernelThread
import com.android.tools.altlang.attach.process.impl.name
import com.android.tools.altlang.attach.process.impl.parseProcessInfoPersistableName
import com.android.tools.altlang.attach.process.impl.persistableName
import com.android.tools.altlang.attach.process.impl.pid
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.util.execution.ParametersListUtil
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener
import javax.swing.table.TableModel

/**
 * A table model for processes.
 */
class ProcessModel(
  propertyGraph: PropertyGraph,
  val filterModel: FilterModel,
  private val deviceModel: DeviceModel,
  private val columns: List<ProcessInfoColumn<*>> = ProcessInfoColumn.DEFAULT_COLUMNS
) : TableModel {
  /**
   * Unfiltered list of processes.
   */
  val allProcesses = propertyGraph.property<List<ProcessInfo>>(emptyList())

  /**
   * Processes that match the filter text and show system processes settings.
   */
  val filteredProcesses = propertyGraph.property<List<ProcessInfo>>(emptyList())

  /**
   * If true, show all processes, otherwise just java processes.
   */
  val showSystemProcesses = propertyGraph.property<Boolean>(false)

  /**
   * Selected process.
   *
   * When null, that indicates no process is selected. There are many reasons why a process might not be
   * selected. For example, the previously selected process is no longer running, the device no longer is
   * running, a new device was selected.
   */
  val selectedProcess: GraphProperty<ProcessInfo?> = propertyGraph.property(null)
  /**
   * Stores the row's own instance rather than the argument, so the selection always equals an
   * element of filteredProcesses even when the match was only by pid and name or by name.
   */
  private fun setSelectedProcess(process: ProcessInfo?): ProcessInfo? {
    if (process == null) {
      selectedProcess.set(null)
      return null
    }
    val modelRow = rowOfProcess(process)
    if (modelRow == -1) {
      selectedProcess.set(null)
      return null
    }
    val actual = getProcessAt(modelRow)
    setIfDifferent(selectedProcess, actual)
    return actual
  }

  /**
   * Process that we would prefer to be the selected process.
   *
   * This is the last successfully selected process. It can be used if a device is removed and then re-added, the
   * UI can restore the selected process to this one.
   */
  val preferredProcess = propertyGraph.property<ProcessInfo?>(null)

  /**
   * Used to signal to the view to scroll so that the preferred process becomes visible.
   */
  val makePreferredProcessVisible = propertyGraph.property(false)

  /**
   * Used to signal to the view to reset the selection from the preferred process.
   */
  val restoreSelection = propertyGraph.property(false)

  /**
   * True when a device and a process are selected and that process matches on pid a process in the filtered set of
   * processes.
   */
  val isSelectedProcessInFilteredSet: GraphProperty<Boolean> = propertyGraph.property<Boolean>(false)

  private val listeners = mutableSetOf<TableModelListener>()

  init {
    // A new device invalidates any process chosen on the old one.
    deviceModel.selectedDevice.afterChange {
      selectedProcess.set(null)
    }
    dependsUpon(filteredProcesses, allProcesses, filterModel.filterText, showSystemProcesses) {
      getFilteredProcesses()
    }
    // Any change to the filtered list is sent as a whole-table change, since rows may have been
    // added, removed or reordered.
    filteredProcesses.afterChange {
      listeners.forEach { listener -> listener.tableChanged(TableModelEvent(this)) }
    }
    dependsUpon(isSelectedProcessInFilteredSet, selectedProcess, deviceModel.selectedDevice, filteredProcesses) {
      val selectedPid = selectedProcess.get()?.pid
      // Without a selected device no process can be selected.
      if (deviceModel.selectedDevice.get() == null || selectedPid == null) {
        false
      }
      else {
        filteredProcesses.get().any { it.pid == selectedPid }
      }
    }
  }

  /**
   * allProcesses is set before the lookup so that filteredProcesses, which depends on it, is
   * already recomputed when setSelectedProcess searches it.
   */
  fun setProcesses(processes: List<ProcessInfo>) {
    // With nothing selected, for example after a device switch cleared the selection, the
    // preferred process is tried instead.
    val priorProcess = selectedProcess.get() ?: preferredProcess.get()
    setIfDifferent(allProcesses, processes)
    val actualProcess = setSelectedProcess(priorProcess)

    // The prior process is kept as preferred even when it is absent now, so it can be restored if
    // it shows up in a later list.
    setIfDifferent(preferredProcess, actualProcess ?: priorProcess)
    if (actualProcess != null) {
      restoreSelection.set(true)
      // A different instance means the match came from a looser rule, such as a restarted process
      // with a new pid, so the view scrolls to it.
      if (priorProcess != actualProcess) {
        makePreferredProcessVisible.set(true)
      }
    }
  }

  fun getColumnInfo(columnIndex: Int): ProcessInfoColumn<*> =
    columns[columnIndex]

  /**
   * -1 is the table's "no row" value and maps to null instead of throwing.
   */
  fun getProcessAt(rowIndex: Int): ProcessInfo? =
    if (rowIndex == -1 || rowIndex >= rowCount) {
      null
    }
    else {
      filteredProcesses.get()[rowIndex]
    }

  /**
   * Matching falls back from exact equality to same pid and name, then to same name only. The
   * first hit in list order wins, and -1 means no match.
   */
  fun rowOfProcess(process: ProcessInfo): Int {
    val exactMatch = filteredProcesses.get().indexOfFirst { it == process }
    if (exactMatch != -1) {
      return exactMatch
    }
    val pidAndName = filteredProcesses.get().indexOfFirst { it.pid == process.pid && it.name == process.name }
    if (pidAndName != -1) {
      return pidAndName
    }
    return filteredProcesses.get().indexOfFirst { it.name == process.name }
  }

  /**
   * An empty filter keeps every process. Kernel threads are always dropped, even when system
   * processes are shown.
   */
  fun getFilteredProcesses(): List<ProcessInfo> {
    val filterText = filterModel.filterText.get()
    return allProcesses.get()
      .filter { filterText.isEmpty() || it.anyFieldContains(filterText) }
      .filter { showSystemProcesses.get() || it.isJava() }
      .filter { !it.isKernelThread() }
  }

  override fun getRowCount(): Int =
    filteredProcesses.get().size

  override fun getColumnCount(): Int =
    columns.size

  override fun getColumnName(columnIndex: Int): String =
    columns[columnIndex].presentationName

  override fun getColumnClass(columnIndex: Int): Class<*> =
    columns[columnIndex].type

  override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean =
    false

  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? =
    columns[columnIndex].processValue(filteredProcesses.get()[rowIndex])

  override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int): Nothing {
    error("Not editable")
  }

  override fun addTableModelListener(l: TableModelListener) {
    listeners.add(l)
  }

  override fun removeTableModelListener(l: TableModelListener) {
    listeners.remove(l)
  }

  fun load(properties: PropertiesComponent) {
    // Only "1" turns system processes on. A missing or other value leaves them off.
    setIfDifferent(showSystemProcesses, AttachPersistenceKeys.SHOW_SYSTEM_PROCESSES.getValue(properties) == "1")
    setIfDifferent(preferredProcess, parseProcessInfoPersistableName(AttachPersistenceKeys.PROCESS.getValue(properties)))
  }

  fun save(properties: PropertiesComponent) {
    AttachPersistenceKeys.PROCESS.setValue(properties, selectedProcess.get()?.persistableName)
    AttachPersistenceKeys.SHOW_SYSTEM_PROCESSES.setValue(properties, showSystemProcesses.get().let { value -> if (value) "1" else "0" })
  }

  companion object {
    private const val APP_PROCESS = "app_process"
    private const val DELETED_SUFFIX = " (deleted)"

    /**
     * Example: COMMAND "/system/bin/app_process64 (deleted)" becomes "/system/bin/app_process64".
     * If NAME is "my.app" and is not a zygote, "my.app" is returned. Otherwise the path is
     * returned. The cleaned command is preferred over argv0, and the name is used when neither is
     * absolute.
     */
    internal fun executablePathOrName(process: ProcessInfo): String {
      val name =
        process.fields[ProcessInfo.Field.NAME]?.trim() ?: ""
      val exe =
        process.fields[ProcessInfo.Field.COMMAND]?.trim() ?: ""
      val cleanExe = exe.removeSuffix(DELETED_SUFFIX)
      val args = process.fields[ProcessInfo.Field.ARGS] ?: ""
      val argv0 =
        ParametersListUtil.parse(args).firstOrNull() ?: ""

      // Pick an absolute path if we can find one.
      val abs = listOf(cleanExe, argv0).firstOrNull { it.startsWith("/") }
      if (abs != null) {
        val fileName = abs.substringAfterLast('/')
        // A process running app_process that is not itself a zygote is identified by its name.
        if (fileName.startsWith(APP_PROCESS) && name !in ZYGOTES) {
          return name
        }
        return abs
      }
      return name
    }

    /**
     * Returns the input unchanged whenever no target is confidently identified. On success only
     * targetInfo differs in the returned copy.
     */
    internal suspend fun correlateProcessWithTargets(dapTargets: DapTargets, process: ProcessInfo): ProcessInfo {
      // Skip kernel threads, empty names and bracketed names.
      if (process.isKernelThread()) {
        return process
      }
      val exePath = executablePathOrName(process)
      if (exePath.isEmpty() || exePath.startsWith("[")) {
        return process
      }

      // Construct the identify query.
      val ref = DapProcessRef.Pid(
        process.fields[ProcessInfo.Field.PID]?.toLongOrNull() ?: 0L,
        exePath,
        packageName = process.applicationPath,
      )
      // An unparsable or missing pid is sent as 0.
      val query = DapIdentifyQuery(ref)
      val hit = dapTargets.identify(query) ?: return process

      // Only accept matches that are at least likely.
      if (hit.confidence < DapTargetMatch.Confidence.LIKELY) {
        return process
      }

      val targetId = hit.selection.targetId
      // A match whose target can no longer be looked up is treated as no match.
      val target = dapTargets.lookup(targetId) ?: return process

      return process.copy(
        targetInfo = ProcessTargetInfo(
          target.id,
          target.displayName,
        )
      )
    }
  }
}
