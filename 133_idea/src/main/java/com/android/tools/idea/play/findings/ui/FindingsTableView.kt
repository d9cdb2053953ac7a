/*
 * A single-column Swing table of findings, with no header, that passes the user's selection
 * changes to onSelected. Replacing items and selecting a row from code both run inside
 * withoutNotifying. Its flag, reset in finally, makes the listener ignore the selection events
 * those calls cause.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.AppFinding
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import javax.swing.ListSelectionModel
import javax.swing.table.TableCellRenderer

/** The list of findings, one a row; a change of the selected row is handed to [onSelected]. */
internal class FindingsTableView(private val onSelected: (AppFinding?) -> Unit) :
  TableView<AppFinding>(ListTableModel(arrayOf(FindingColumn), emptyList(), 0)) {
  private var updating = false

  init {
    name = "findingsTable"
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    tableHeader = null
    // Events with valueIsAdjusting set are skipped, so a drag gives onSelected one call once the
    // selection settles.
    selectionModel.addListSelectionListener { if (!it.valueIsAdjusting && !updating) onSelected(selectedObject) }
  }

  val items: List<AppFinding>
    get() = listTableModel.items

  fun updateItems(findings: List<AppFinding>) = withoutNotifying { listTableModel.items = findings }

  fun clearItems() = updateItems(emptyList())

  /** Selects the row of [finding] (none for null), without telling [onSelected]. */
  fun setSelectedFinding(finding: AppFinding?, scrollIntoView: Boolean) = withoutNotifying {
    // indexOf compares with equals, so a null finding, or one not among the items, gives -1 and
    // the selection is cleared.
    val row = finding?.let { listTableModel.items.indexOf(it) } ?: -1
    if (row < 0) {
      clearSelection()
    }
    else {
      // Model and view indices can differ once rows are sorted, so the converted view row is the
      // one that gets selected.
      val viewRow = convertRowIndexToView(row)
      setRowSelectionInterval(viewRow, viewRow)
      if (scrollIntoView) scrollRectToVisible(getCellRect(viewRow, 0, true))
    }
  }

  private fun withoutNotifying(block: () -> Unit) {
    updating = true
    try {
      block()
    }
    finally {
      updating = false
    }
  }

  private object FindingColumn : ColumnInfo<AppFinding, AppFinding>("Finding") {
    override fun valueOf(item: AppFinding): AppFinding = item

    override fun getRenderer(item: AppFinding): TableCellRenderer = FindingCellRenderer
  }
}
