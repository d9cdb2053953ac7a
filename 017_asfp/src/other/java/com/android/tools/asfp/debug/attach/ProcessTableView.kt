/*
 * Shows running processes in a sortable Swing table and keeps its row selection in step with
 * ProcessTableModel. The constructor builds per-column renderers and comparators from the model's
 * column info, and pushes each user selection into model.selectedProcess. It also listens to
 * model.makePreferredProcessVisible so that it can reselect a row and scroll to it. setProcesses
 * replaces the list and tries to reselect the earlier process, keeping it as preferred even if it
 * has gone. The cell renderers colour each process name by its JDWP and system-process status.
 */
package com.android.tools.asfp.debug.attach

import com.android.tools.asfp.debug.attach.SystemProcessChooserModel.Companion.setIfDifferent
import com.android.tools.asfp.process.ProcessInfo
import com.android.tools.asfp.process.impl.isJavaWithNoJdwp
import com.android.tools.idea.ui.MaterialColors
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableRowSorter

/**
 * Table UI to display a list of running processes.
 */
internal class ProcessTableView(private val model: ProcessTableModel) : JTable(model) {

  init {
    val sorter = TableRowSorter(model)
    rowSorter = sorter
    autoResizeMode = AUTO_RESIZE_SUBSEQUENT_COLUMNS
    tableHeader.border = BorderFactory.createEmptyBorder()
    setShowGrid(false)
    for (viewIndex in 0 until columnCount) {
      val modelIndex = convertColumnIndexToModel(viewIndex)
      val alignment = if (model.getColumnInfo(modelIndex).isRightJustified) SwingConstants.RIGHT else SwingConstants.LEFT
      val column = columnModel.getColumn(viewIndex)
      column.cellRenderer = ProcessTableCellRenderer(DefaultTableCellRenderer(), alignment)
      val headerCellRenderer = tableHeader.defaultRenderer as DefaultTableCellRenderer
      column.headerRenderer = HeaderCellRenderer(headerCellRenderer, alignment)
      val columnInfo = model.getColumnInfo(modelIndex)
      // The unchecked comparator is keyed by view index, which equals the model index here because
      // columns are still in model order at construction.
      @Suppress("UNCHECKED_CAST")
      sorter.setComparator(viewIndex, columnInfo.comparator)
      columnModel.getColumn(modelIndex).preferredWidth = columnInfo.preferredWidth
      columnInfo.maxWidth?.let { columnModel.getColumn(modelIndex).maxWidth = it }
    }

    // Maps the selected view row to a model row and publishes its process; no selection (-1) or an
    // unmappable row publishes null.
    selectionModel.addListSelectionListener {
      val process = if (selectedRow == -1) null else convertRowIndexToModel(selectedRow).takeIf { it != -1 }
        ?.let { model.getProcessAt(it) }
      model.selectedProcess.setIfDifferent(process)
    }

    // The flag is reset to false after the scroll has run on the UI thread, so that the next
    // request is again a change from false to true.
    model.makePreferredProcessVisible.afterChange { isMakePreferredProcessVisible ->
      if (isMakePreferredProcessVisible) {
        UIUtil.invokeLaterIfNeeded {
          makePreferredProcessVisible()
          model.makePreferredProcessVisible.setIfDifferent(false)
        }
      }
    }
  }

  fun processModel(): ProcessTableModel = model

  fun setProcesses(processes: List<ProcessInfo>) {
    // A live selection wins over the remembered preferred process. For example, with nothing
    // selected and process A preferred, A is the one reselected after the update.
    val priorProcess = model.selectedProcess.get() ?: model.preferredProcess.get()

    model.allProcesses.setIfDifferent(processes)

    val currentProcess: ProcessInfo? = setSelectedProcess(priorProcess)
    // If the prior process has vanished it stays preferred, so it is selected again if a later
    // update brings it back; the resulting mismatch also triggers the scroll request below.
    model.preferredProcess.setIfDifferent(currentProcess ?: priorProcess)
    if (priorProcess != currentProcess) {
      model.makePreferredProcessVisible.set(true)
    }
  }

  private fun makePreferredProcessVisible() {
    setSelectedProcess(model.preferredProcess.get())
    if (selectedRow != -1) {
      val cellBounds = getCellRect(selectedRow, 0, true)
      scrollRectToVisible(cellBounds)
    }
  }

  /**
   * Clears the selection first, so any miss leaves nothing selected. It returns the process only
   * when the process has a model row and that row is shown in the view. For example, model row 5
   * sorted to view row 2 selects row 2.
   */
  fun setSelectedProcess(process: ProcessInfo?): ProcessInfo? {
    clearSelection()

    if (process == null) {
      return null
    }

    val rowIndex = model.rowOfProcess(process)

    return when {
      rowIndex == -1 -> null
      else -> convertRowIndexToView(rowIndex)
        .let { viewIndex ->
          when (viewIndex) {
            -1 -> null
            else -> process.also { setRowSelectionInterval(viewIndex, viewIndex) }
          }
        }
    }
  }

  private class HeaderCellRenderer(
    val delegate: DefaultTableCellRenderer,
    val horizontalAlign: Int
  ) : JLabel(), TableCellRenderer {
    override fun getTableCellRendererComponent(
      table: JTable,
      value: Any,
      isSelected: Boolean,
      hasFocus: Boolean,
      row: Int,
      column: Int
    ): Component {
      // The delegate is the table header's single default renderer, shared by all columns, so each
      // call must reset it to this column's alignment.
      delegate.horizontalAlignment = horizontalAlign
      return delegate.getTableCellRendererComponent(table, " $value ", isSelected, false, row, column)
    }
  }

  private class ProcessTableCellRenderer(
    val delegate: DefaultTableCellRenderer,
    val horizontalAlign: Int
  ) : JLabel(), TableCellRenderer {
    override fun getTableCellRendererComponent(
      table: JTable,
      value: Any,
      isSelected: Boolean,
      hasFocus: Boolean,
      row: Int,
      column: Int
    ): Component {
      // The cast and the non-null assertion below require this renderer to sit only on a
      // ProcessTableView whose model has a process for every displayed row.
      table as ProcessTableView
      val modelRow = table.convertRowIndexToModel(row)
      val process = table.processModel().getProcessAt(modelRow)!!

      delegate.horizontalAlignment = horizontalAlign
      val component = delegate.getTableCellRendererComponent(table, value, isSelected, false, row, column)
      val modelColumn = table.convertColumnIndexToModel(column)
      val columnInfo = table.processModel().getColumnInfo(modelColumn)
      // Only the name column is coloured: a Java process without JDWP is red, and this takes
      // precedence over a system process, which is amber.
      if (columnInfo == ProcessInfoColumn.PROCESS_NAME_COLUMN) {
        component.foreground = when {
          process.isJavaWithNoJdwp -> MaterialColors.RED_300
          process.isSystemProcess -> MaterialColors.AMBER_300
          else -> JBColor.BLACK
        }
      } else {
        component.foreground = JBColor.BLACK
      }

      return component
    }
  }
}
