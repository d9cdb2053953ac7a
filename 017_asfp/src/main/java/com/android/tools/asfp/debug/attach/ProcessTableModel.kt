/*
 * Adapts the process chooser's observable properties to a Swing TableModel: rows come from the
 * filtered process list, and each column is asked for its header, class and cell value. Every
 * change to the filtered list reaches every registered listener as a whole-table change, so views
 * requery instead of patching single rows. The table is read-only, and the other properties are
 * exposed for callers but not read here. The companion extension builds the model from a
 * SystemProcessChooserModel's properties.
 */
package com.android.tools.asfp.debug.attach

import com.android.tools.asfp.process.ProcessInfo
import com.android.tools.asfp.process.impl.name
import com.android.tools.asfp.process.impl.pid
import com.intellij.openapi.observable.properties.GraphProperty
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener
import javax.swing.table.TableModel

class ProcessTableModel(
    val allProcesses: GraphProperty<List<ProcessInfo>>,
    private val filteredProcesses: GraphProperty<List<ProcessInfo>>,
    val filter: GraphProperty<String>,
    val preferredProcess: GraphProperty<ProcessInfo?>,
    val selectedProcess: GraphProperty<ProcessInfo?>,
    val showSystemProcesses: GraphProperty<Boolean>,
    val makePreferredProcessVisible: GraphProperty<Boolean>,
    private val columns: List<ProcessInfoColumn<*>>
) : TableModel {
    /**
     * A set, so adding the same listener twice still notifies it only once per change.
     */
    private val listeners: MutableSet<TableModelListener> = mutableSetOf()

    init {
        // Hooking the property in init means nobody has to tell the model about filter changes. A
        // TableModelEvent with no row range signals that all rows may have changed.
        this.filteredProcesses.afterChange {
            this.listeners.forEach {
                it.tableChanged(
                    TableModelEvent(this)
                )
            }
        }
    }

    fun getColumnInfo(columnIndex: Int): ProcessInfoColumn<*> = columns[columnIndex]

    /**
     * JTable reports -1 when nothing is selected. An out-of-range row also yields null here,
     * unlike getValueAt.
     */
    fun getProcessAt(rowIndex: Int): ProcessInfo? =
        if (rowIndex == -1 || rowIndex >= this.rowCount) null else filteredProcesses.get()[rowIndex]

    /**
     * Searches in three tiers, from exact equality down to the name alone, and returns -1 only
     * when no row shares the name. An entry that is not equal but keeps its PID and name matches
     * in the second tier. A process restarted under a new PID is still found by name in the last
     * tier.
     */
    fun rowOfProcess(process: ProcessInfo): Int {
        val foundProcess: Int = filteredProcesses.get().indexOfFirst { it == process }

        if (foundProcess != -1) {
            return foundProcess
        }

        // Fall back to matching by PID and process name.
        val fuzzyFoundProcess: Int =
            filteredProcesses.get().indexOfFirst {
                it.pid == process.pid && it.name == process.name
            }

        if (fuzzyFoundProcess != -1) {
            return fuzzyFoundProcess
        }

        // With several processes of the same name, the topmost row wins.
        return filteredProcesses.get().indexOfFirst { it.name == process.name }
    }

    override fun getRowCount(): Int = filteredProcesses.get().size

    override fun getColumnCount(): Int = columns.size

    override fun getColumnName(columnIndex: Int): String =
        columns[columnIndex].getPresentationName()

    override fun getColumnClass(columnIndex: Int): Class<*> = columns[columnIndex].getType()

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

    /**
     * No bounds check: rowIndex must lie in 0 until rowCount.
     */
    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? =
        columns[columnIndex].processValue(filteredProcesses.get()[rowIndex])

    /**
     * isCellEditable is false for every cell. A caller that writes anyway gets an
     * IllegalStateException from error.
     */
    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) =
        error("Not editable")

    override fun addTableModelListener(l: TableModelListener) {
        listeners.add(l)
    }

    override fun removeTableModelListener(l: TableModelListener) {
        listeners.remove(l)
    }

    companion object {
        /**
         * filterText feeds the filter parameter. Callers pass only the columns, which default to
         * DEFAULT_COLUMNS.
         */
        fun SystemProcessChooserModel.createProcessTableModel(
            columns: List<ProcessInfoColumn<*>> = ProcessInfoColumn.DEFAULT_COLUMNS,
        ): ProcessTableModel {
            return ProcessTableModel(
                allProcesses,
                filteredProcesses,
                filterText,
                preferredProcess,
                selectedProcess,
                showSystemProcesses,
                makePreferredProcessVisible,
                columns,
            )
        }
    }
}
