package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.ProcessInfo
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Rectangle
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter
import kotlinx.coroutines.CoroutineScope

class ProcessTableView(
  private val model: ProcessModel,
  linkResolver: DapTargetLinkResolver? = null,
  scope: CoroutineScope? = null,
) : JBTable(model) {
  val processModel
    get() = model

  internal val hoverLink: TableRowHoverLink

  init {
    setShowGrid(false)

    model.filterModel.filterText.afterChange {
      updateInitialMessage()
    }

    model.allProcesses.afterChange {
      updateInitialMessage()
    }

    // Configure RowSorter and header click behaviour.
    // Note that the model handles filtering.
    val sorter = TableRowSorter(model as TableModel)
    rowSorter = sorter

    val defaultHeaderRenderer = tableHeader.defaultRenderer

    // Configure renderers and set rendering hints, which include column alignment
    // and sort order
    for (i in 0 until columnCount) {
      val idx = convertColumnIndexToModel(i)
      val info = model.getColumnInfo(idx)

      val column = columnModel.getColumn(i)
      val alignment = if (info.isRightJustified) SwingConstants.RIGHT else SwingConstants.LEFT

      column.cellRenderer = ProcessTableCellRenderer(alignment)
      column.headerRenderer = ProcessTableHeaderRenderer(defaultHeaderRenderer, alignment)

      sorter.setComparator(i, info.comparator)
      column.preferredWidth = info.preferredWidth
      info.maxWidth?.let { column.maxWidth = it }
    }

    // Mirror the table selection into the model's selected process.
    selectionModel.addListSelectionListener {
      // An empty selection, including the one from clearSelection() in setSelectedProcess, returns
      // here, so clearing the table selection never clears model.selectedProcess.
      if (selectedRow == -1) {
        return@addListSelectionListener
      }

      val idx = convertRowIndexToModel(selectedRow)
      var selectedProcess: ProcessInfo? = null

      // A view row with no model row stores null as the selected process.
      if (idx == -1) {
        // There's a mismatch between the filtered view row and the model row.
        // This could happen if the rowSorter is not correctly syncing with a
        // filtered process model.
      }
      else {
        // it's a registered process
        selectedProcess = model.getProcessAt(idx)
      }

      model.selectedProcess.setIfDifferent(selectedProcess)
    }

    // Setup events for constructor initiated selection changes.
    model.makePreferredProcessVisible.afterChange { doScroll ->
      if (doScroll) {
        // Scroll on the EDT. The flag is then reset to false so a later set(true) changes it
        // again.
        UIUtil.invokeLaterIfNeeded {
          makePreferredProcessVisible()
          model.makePreferredProcessVisible.setIfDifferent(false)
        }
      }
    }

    model.restoreSelection.afterChange { restore ->
      if (restore) {
        UIUtil.invokeLaterIfNeeded {
          setSelectedProcess(model.preferredProcess.get())
          model.restoreSelection.setIfDifferent(false)
        }
      }
    }

    // Hover link on the Process column for rows that resolve to a DAP target.
    hoverLink = TableRowHoverLink(
      table = this,
      resolver = linkResolver,
      scope = scope,
      columnIndexForViewRow = {
        (0 until columnCount).firstOrNull { viewCol ->
          val modelIdx = convertColumnIndexToModel(viewCol)
          // Columns are matched by identity with the constant. The result is -1 when no view
          // column holds process names.
          model.getColumnInfo(modelIdx) === ProcessInfoColumn.PROCESS_NAME_COLUMN
        } ?: -1
      },
      specForModelRow = { row ->
        model.getProcessAt(row)?.targetInfo?.let {
          RowTargetSpec.KnownTarget(it.targetId, it.displayName)
        }
      },
    )
  }

  /**
   * Returns the bounds the hover link would occupy at [row], or null if the
   * row has no hoverable link.
   */
  internal fun computeHoverLinkBounds(row: Int): Rectangle? =
    hoverLink.computeHoverLinkBounds(row)

  override fun getToolTipText(event: MouseEvent): String? {
    val viewRow = rowAtPoint(event.point)
    if (viewRow < 0) return null
    // Sorting reorders view rows, so the tooltip is looked up by model row.
    return getProcessTooltip(convertRowIndexToModel(viewRow))
  }

  /**
   * Builds the tooltip HTML shown when hovering a row in the process table,
   * or null if there is nothing to show for the model row [modelRowIndex].
   */
  internal fun getProcessTooltip(modelRowIndex: Int): String? {
    val process = model.getProcessAt(modelRowIndex) ?: return null
    val lines = mutableListOf<String>()

    // A missing field counts as empty. A name "app" with PID "42" gives "<b>app</b> (PID 42)".
    val androidName = process.fields[ProcessInfo.Field.NAME].orEmpty()
    val pid = process.fields[ProcessInfo.Field.PID].orEmpty()
    if (androidName.isNotEmpty()) {
      val pidSuffix = if (pid.isNotEmpty()) " (PID $pid)" else ""
      lines += "<b>$androidName</b>$pidSuffix"
    }
    val args = process.fields[ProcessInfo.Field.ARGS].orEmpty()
    // Args are skipped when they only repeat the name.
    if (args.isNotEmpty() && args != androidName) {
      lines += "Args: $args"
    }
    process.targetInfo?.let { info ->
      lines += "Target: <b>${info.displayName}</b>"
    }
    // With no name, no distinct args and no target, no tooltip is shown at all.
    if (lines.isEmpty()) return null
    return lines.joinToString(separator = "<br/>", prefix = "<html>", postfix = "</html>")
  }

  fun setProcesses(processes: List<ProcessInfo>) {
    // Apply the process update, restoring the selection using a heuristic.
    // Will ensure to have the item visible if selection changed.
    val preferredProcess = model.selectedProcess.get() ?: model.preferredProcess.get()

    model.allProcesses.setIfDifferent(processes)

    // This returns null when the process is not in the new list or is hidden by the filter.
    val selectedProcess = setSelectedProcess(preferredProcess)
    // If the lookup failed, the old preference is kept, so the process is selected again once it
    // comes back.
    model.preferredProcess.setIfDifferent(selectedProcess ?: preferredProcess)

    // Check if selection has changed, and post a request to notify the table.
    // User's selection could change if it filtered or table data / view is changed.
    if (preferredProcess != selectedProcess) {
      model.makePreferredProcessVisible.set(true)
    }
  }

  private fun makePreferredProcessVisible() {
    setSelectedProcess(model.preferredProcess.get())

    if (selectedRow != -1) {
      val cellRect = getCellRect(selectedRow, 0, true)
      scrollRectToVisible(cellRect)
    }
  }

  private fun setSelectedProcess(process: ProcessInfo?): ProcessInfo? {
    // Clearing first means any failed lookup below leaves no row selected.
    clearSelection()

    if (process == null) {
      return null
    }

    val modelRowIndex = model.rowOfProcess(process)
    if (modelRowIndex == -1) {
      return null
    }

    // This gives -1 when the sorter's filter hides the model row.
    val viewRowIndex = convertRowIndexToView(modelRowIndex)
    if (viewRowIndex == -1) {
      return null
    }

    setRowSelectionInterval(viewRowIndex, viewRowIndex)
    return process
  }

  private fun updateInitialMessage() {
    val text = emptyText
    text.clear()

    // "Clear filter" is offered only when a filter is set and there are processes for it to hide.
    if (model.filterModel.filterText.get().isNotEmpty() && model.allProcesses.get().isNotEmpty()) {
      text.setText("No processes found after filtering")
      text.appendSecondaryText("Clear filter", SimpleTextAttributes.LINK_ATTRIBUTES) {
        model.filterModel.filterText.set("")
      }
    }
    else {
      text.setText("No processes found")
    }
  }

  // A simple renderer to support right-justified text if needs be.
  private class ProcessTableCellRenderer(private val horizontalAlign: Int) : DefaultTableCellRenderer() {
    override fun getTableCellRendererComponent(
      table: JTable,
      value: Any?,
      isSelected: Boolean,
      hasFocus: Boolean,
      row: Int,
      column: Int,
    ): Component {
      // hasFocus is forced to false so the focused cell draws no focus border.
      super.getTableCellRendererComponent(table, value, isSelected, false, row, column)

      val processTable = table as ProcessTableView
      val modelRowIndex = table.convertRowIndexToModel(row)

      if (modelRowIndex < 0) {
        // Filtered.
        return this
      }

      // This assumes every non-negative model row has a process. A null here throws.
      val processInfo = processTable.processModel.getProcessAt(modelRowIndex)!!
      val modelColumnIndex = processTable.convertColumnIndexToModel(column)
      val columnInfo = processTable.processModel.getColumnInfo(modelColumnIndex)

      horizontalAlignment = horizontalAlign

      icon = columnInfo.processIcon(processInfo)

      if (columnInfo.showValue) {
        text = value?.toString() ?: ""
      } else {
        // Icon-only columns get a 5px left inset in place of text.
        border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
        text = ""
      }

      return this
    }
  }

  private class ProcessTableHeaderRenderer(private val defaultRenderer: TableCellRenderer,
                                           private val horizontalAlign: Int) : TableCellRenderer {
    override fun getTableCellRendererComponent(table: JTable,
                                               value: Any?,
                                               isSelected: Boolean,
                                               hasFocus: Boolean,
                                               row: Int,
                                               column: Int): Component {
      // The header has no row, so -1 is passed, and focus is never drawn.
      val component = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, false, -1, column)
      // Alignment is applied only to DefaultTableCellRenderer components. Other renderers keep
      // their own alignment.
      if (component is DefaultTableCellRenderer) {
        component.horizontalAlignment = horizontalAlign
      }
      return component
    }
  }
}
