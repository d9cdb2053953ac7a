package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.ProcessInfo
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.UIUtil
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter

/**
 * A view of a list of processes.
 *
 * This view displays the list of running process. It is sortable and selectable.
 */
class ProcessTableView(private val model: ProcessModel) : JBTable(model) {
  init {
    setShowGrid(false)

    model.filterModel.filterText.afterChange {
      updateInitialMessage()
    }

    model.allProcesses.afterChange {
      updateInitialMessage()
    }

    // Add a table row sorter which sorts according to info given by the model.
    val sorter = TableRowSorter<TableModel>(model)
    rowSorter = sorter

    // Captured once, before any column gets its own header renderer, so every header delegates to
    // the table's default look.
    val defaultHeaderRenderer = tableHeader.defaultRenderer
    (0 until columnCount).forEach { viewColumnIndex ->
      val modelColumnIndex = convertColumnIndexToModel(viewColumnIndex)
      val columnInfo = model.getColumnInfo(modelColumnIndex)
      val column = columnModel.getColumn(viewColumnIndex)

      val horizontalAlign = if (columnInfo.isRightJustified) JLabel.RIGHT else JLabel.LEFT
      column.cellRenderer = ProcessTableCellRenderer(horizontalAlign)
      column.headerRenderer = ProcessTableHeaderRenderer(defaultHeaderRenderer!!, horizontalAlign)
      sorter.setComparator(viewColumnIndex, columnInfo.comparator)

      column.preferredWidth = columnInfo.preferredWidth
      columnInfo.maxWidth?.let { column.maxWidth = it }
    }

    // Propagate selection from view to model
    selectionModel.addListSelectionListener {
      // No row selected (for example after clearSelection) leaves model.selectedProcess unchanged,
      // so the last choice survives a list refresh.
      if (selectedRow == -1) {
        // Selection: none
        return@addListSelectionListener
      }

      // Selection: single
      val model_row = convertRowIndexToModel(selectedRow)
      val process = if (model_row == -1) null else model.getProcessAt(model_row)
      setIfDifferent(model.selectedProcess, process)
    }

    // Propagate scroll request from model to view
    model.makePreferredProcessVisible.afterChange { makeVisible ->
      if (makeVisible) {
        // The flag is reset to false once the scroll is done so that a later set(true) is a change
        // again and fires this listener.
        UIUtil.invokeLaterIfNeeded {
          makePreferredProcessVisible()
          setIfDifferent(model.makePreferredProcessVisible, false)
        }
      }
    }

    model.restoreSelection.afterChange { restore ->
      if (restore) {
        UIUtil.invokeLaterIfNeeded {
          setSelectedProcess(model.preferredProcess.get())
          setIfDifferent(model.restoreSelection, false)
        }
      }
    }
  }

  override fun getModel(): ProcessModel = model

  fun setProcesses(processes: List<ProcessInfo>) {
    // Read before the list is replaced, because replacing it can change the table's selection.
    val priorProcess = model.selectedProcess.get()
                       ?: model.preferredProcess.get() // Default to last selected process when new process list comes in
    setIfDifferent(model.allProcesses, processes)
    val processSet = setSelectedProcess(priorProcess)
    // If the prior process is absent from the new list, it stays preferred so it can be selected
    // again when it reappears.
    setIfDifferent(model.preferredProcess, processSet ?: priorProcess)
    // Differs only when a prior process existed but has no visible row now; both null compares
    // equal and requests no scroll.
    if (priorProcess != processSet) {
      model.makePreferredProcessVisible.set(true)
    }
  }

  /**
   * Scrolls the vertical scrollbar of the table view so make the row of the preferred process
   * visible. If the preferred process is not found (i.e. selection is empty), this method does
   * nothing.
   */
  private fun makePreferredProcessVisible() {
    // Selecting first makes selectedRow the preferred process's row, or -1 if it has none.
    setSelectedProcess(model.preferredProcess.get())
    if (selectedRow != -1) {
      scrollRectToVisible(getCellRect(selectedRow, 0, true))
    }
  }

  /**
   * 1. clears the selection.
   * 2. Looks for the row of the given `process`
   * 3. If the process exist, selects the row and returns the process.
   * 4. Otherwise, returns null.
   */
  private fun setSelectedProcess(process: ProcessInfo?): ProcessInfo? {
    // Cleared first so that a miss leaves no stale row selected.
    clearSelection()

    if (process == null) {
      return null
    }

    val model_row = model.rowOfProcess(process)
    if (model_row == -1) {
      return null
    }
    // -1 here means the row exists in the model but is hidden by the sorter's filter.
    val view_row = convertRowIndexToView(model_row)
    if (view_row == -1) {
      return null
    }

    setRowSelectionInterval(view_row, view_row)
    return process
  }

  private fun updateInitialMessage() {
    // Cleared first because appendSecondaryText adds to the existing text.
    emptyText.clear()
    // The filter message shows only when processes exist but the filter hides all of them. An
    // empty list gets the plain message even with a filter set.
    if (model.filterModel.filterText.get().isNotEmpty() && model.allProcesses.get().isNotEmpty()) {
      emptyText.text = "No processes found after filtering"
      emptyText.appendSecondaryText("Clear filter", SimpleTextAttributes.LINK_ATTRIBUTES) {
        // Setting the filter fires the filterText listener, which rebuilds this message.
        model.filterModel.filterText.set("")
      }
    }
    else {
      emptyText.text = "No processes found"
    }
  }

  private class ProcessTableCellRenderer(private val horizontalAlign: Int) : DefaultTableCellRenderer() {
    override fun getTableCellRendererComponent(
      table: JTable,
      value: Any,
      isSelected: Boolean,
      hasFocus: Boolean,
      row: Int,
      column: Int
    ): Component {
      // Focus is passed as false so a focused cell draws no focus border.
      super.getTableCellRendererComponent(table, value, isSelected, false, row, column)

      val processTable = table as ProcessTableView
      val model_row = table.convertRowIndexToModel(row)
      if (model_row < 0) {
        return this // Don't know how to handle this
      }
      // Throws IllegalStateException if the model has no process for a valid row.
      val process = checkNotNull(processTable.model.getProcessAt(model_row))
      val model_column = processTable.convertColumnIndexToModel(column)
      val columnInfo = processTable.model.getColumnInfo(model_column)

      // Configure the component with this class's state and the given process info and value.
      horizontalAlignment = horizontalAlign
      icon = columnInfo.processIcon(process)

      if (columnInfo.showValue) {
        text = value.toString()
      }
      else {
        // With no text, a 5-pixel left inset keeps the icon off the cell edge.
        border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
        text = ""
      }

      return this
    }
  }

  private class ProcessTableHeaderRenderer(
    private val defaultRenderer: TableCellRenderer,
    private val horizontalAlign: Int
  ) : TableCellRenderer {
    override fun getTableCellRendererComponent(
      table: JTable,
      value: Any,
      isSelected: Boolean,
      hasFocus: Boolean,
      row: Int,
      column: Int
    ): Component {
      // Row -1 marks the header; focus is passed as false as in the cell renderer.
      val component = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, false, -1, column)
      // Alignment applies only when the default renderer is a DefaultTableCellRenderer; other
      // renderers keep their own.
      if (component is DefaultTableCellRenderer) {
        component.horizontalAlignment = horizontalAlign
      }
      return checkNotNull(component)
    }
  }
}
