/*
 * Shows a list of processes in a sortable Swing table and keeps the row selection in step with the
 * model's selected and preferred process. The init block sets renderers, comparators and widths
 * for each column from the model's column info, then registers listeners on the model's observable
 * values. setProcesses swaps in a new list and tries to reselect the earlier process. If that
 * fails, it raises makePreferredProcessVisible, whose listener later selects and scrolls to the
 * preferred row on the event thread. The empty-table message depends on both the filter text and
 * the full process list.
 */
package com.android.tools.asfp.debug.attach

import com.android.tools.asfp.process.ProcessInfo
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.UIUtil

class ProcessTableView(
    private val model: ProcessModel,
) : JBTable(model) {
    init {
        // Changes to either the filter text or the process list can switch which empty-table
        // message applies, so both refresh it.
        model.filterModel.filterText.afterChange {
            updateInitialMessage()
        }

        model.allProcesses.afterChange {
            updateInitialMessage()
        }

        val sorter = TableRowSorter<TableModel>(model)
        rowSorter = sorter

        val defaultHeaderRenderer = tableHeader.defaultRenderer

        val columnCount = getColumnCount()
        for (i in 0 until columnCount) {
            val modelIndex = convertColumnIndexToModel(i)
            val columnInfo = model.getColumnInfo(modelIndex)
            val column = columnModel.getColumn(i)

            val alignment = if (columnInfo.isRightJustified) SwingConstants.RIGHT else SwingConstants.LEFT
            column.cellRenderer = ProcessTableCellRenderer(alignment)
            column.headerRenderer = ProcessTableHeaderRenderer(defaultHeaderRenderer, alignment)

            sorter.setComparator(i, columnInfo.comparator)

            column.preferredWidth = columnInfo.preferredWidth
            // A null maxWidth leaves the column's default maximum in place.
            columnInfo.maxWidth?.let {
                column.setMaxWidth(it)
            }
        }

        selectionModel.addListSelectionListener {
            // setSelectedProcess clears the selection before reselecting, so this early return
            // keeps that moment from overwriting the model's selected process with null.
            if (selectedRow == -1) return@addListSelectionListener
            val idx = convertRowIndexToModel(selectedRow)
            val selected = if (idx == -1) null else model.getProcessAt(idx)
            model.selectedProcess.setIfDifferent(selected)
        }

        // This works as a one-shot request: it runs on the event thread and then resets the flag
        // to false.
        model.makePreferredProcessVisible.afterChange {
            if (it) {
                UIUtil.invokeLaterIfNeeded {
                    makePreferredProcessVisible()
                    model.makePreferredProcessVisible.setIfDifferent(false)
                }
            }
        }
    }

    override fun getModel(): ProcessModel = model

    fun setProcesses(processes: List<ProcessInfo>) {
        // The selected process wins; the preferred one is the fallback when nothing is selected.
        val priorProcess = model.selectedProcess.get() ?: model.preferredProcess.get()
        model.allProcesses.setIfDifferent(processes)

        val selectionProcess = setSelectedProcess(priorProcess)
        // For example, if the prior process is now filtered out, setSelectedProcess returns null,
        // so the preferred process stays the prior one and the flag below asks for a later retry.
        model.preferredProcess.setIfDifferent(selectionProcess ?: priorProcess)

        if (priorProcess != selectionProcess) {
            model.makePreferredProcessVisible.set(true)
        }
    }

    private fun makePreferredProcessVisible() {
        setSelectedProcess(model.preferredProcess.get())
        if (selectedRow != -1) {
            val bounds = getCellRect(selectedRow, 0, true)
            scrollRectToVisible(bounds)
        }
    }

    /**
     * Returns the process only when its row exists in the current sorted and filtered view,
     * otherwise null. The selection is cleared in every case.
     */
    private fun setSelectedProcess(process: ProcessInfo?): ProcessInfo? {
        clearSelection()
        if (process == null) return null
        val modelRow = model.rowOfProcess(process)
        if (modelRow == -1) return null
        val row = convertRowIndexToView(modelRow)
        if (row == -1) return null
        setRowSelectionInterval(row, row)
        return process
    }

    private fun updateInitialMessage() {
        // The filtering message is shown only when filter text is present and the unfiltered list
        // has entries.
        if (model.filterModel.filterText.get().isNotEmpty() && model.allProcesses.get().isNotEmpty()) {
            initDefault("No processes found after filtering")
        } else {
            initDefault("No processes found")
        }
    }

    private class ProcessTableCellRenderer(
        private val horizontalAlign: Int,
    ) : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            // Passing false for hasFocus keeps the focused-cell border from being drawn.
            super.getTableCellRendererComponent(table, value, isSelected, false, row, column)
            val processTable = table as ProcessTableView

            val modelIndex = table.convertRowIndexToModel(row)
            if (modelIndex < 0) return this
            val process = processTable.model.getProcessAt(modelIndex)!!
            val modelColumn = processTable.convertColumnIndexToModel(column)
            val columnInfo = processTable.model.getColumnInfo(modelColumn)
            horizontalAlignment = horizontalAlign

            icon = columnInfo.processIcon(process)

            if (columnInfo.showValue) {
                text = value.toString()
            } else {
                // Icon-only columns get a 5-pixel left inset and no text.
                border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
                text = ""
            }
            return this
        }
    }

    private class ProcessTableHeaderRenderer(
        private val defaultRenderer: TableCellRenderer,
        private val horizontalAlign: Int,
    ) : TableCellRenderer {


        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            // Row -1 is passed so the default renderer treats this as a header cell. Only the
            // alignment is changed, and only when the result is a DefaultTableCellRenderer.
            val result = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, false, -1, column)
            if (result is DefaultTableCellRenderer) {
                result.horizontalAlignment = horizontalAlign
            }
            return result
        }
    }
}
