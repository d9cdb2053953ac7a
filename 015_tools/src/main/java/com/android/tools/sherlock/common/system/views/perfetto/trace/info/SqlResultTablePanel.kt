/*
 * Shows a query result one page at a time, in a card layout that switches between the result table
 * with its paging bar and a scrollable message card for the running note or an error. The table
 * model reads the current result and page fields whenever it is asked, so showResult only updates
 * those fields and fires a model event. The paging buttons do not change the page themselves: they
 * pass the requested page to onPageChanged, and that page appears only when the caller calls
 * showResult again. Until a result arrives, the panel shows an empty message card.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.table.AbstractTableModel

/**
 * The query shell's results: the rows of one page ([PAGE_SIZE] rows) of a result, with buttons to the other pages
 * ([onPageChanged] is told the page asked for), or the running note, or the error. A double click on a row with an
 * `id` (or `slice_id`) column hands the slice id to [onNavigateToSlice].
 */
class SqlResultTablePanel(
  private val onNavigateToSlice: ((Long) -> Unit)?,
  private val onPageChanged: (Int) -> Unit,
) : JPanel(CardLayout()), Disposable {
  private var result: QueryEngine.Result = QueryEngine.Result.EMPTY
  private var page = 0

  private val model = object : AbstractTableModel() {
    // Gives the rows left after the earlier pages, clamped to 0..PAGE_SIZE. For example, 250 rows
    // on page 2 gives 250 - 200 = 50.
    override fun getRowCount(): Int = (result.numRows - page * PAGE_SIZE).coerceIn(0, PAGE_SIZE)

    override fun getColumnCount(): Int = result.columnNames.size

    override fun getColumnName(column: Int): String = result.columnNames[column]

    // Table rows count from the top of the page, so the row in the result is page * PAGE_SIZE +
    // row.
    override fun getValueAt(row: Int, column: Int): Any? = result.getValue(page * PAGE_SIZE + row, column)
  }

  val table = JTable(model)
  val pageLabel = JLabel()
  private val previous = JButton("Previous").apply { addActionListener { onPageChanged(page - 1) } }
  private val next = JButton("Next").apply { addActionListener { onPageChanged(page + 1) } }
  private val message = JTextArea().apply {
    isEditable = false
    lineWrap = true
  }

  init {
    val resultView = JPanel(BorderLayout()).apply {
      add(JBScrollPane(table), BorderLayout.CENTER)
      add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
        add(previous)
        add(pageLabel)
        add(next)
      }, BorderLayout.SOUTH)
    }
    add(resultView, RESULT)
    add(JBScrollPane(message), MESSAGE)
    table.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val navigate = onNavigateToSlice ?: return
        val row = table.rowAtPoint(e.point)
        if (e.clickCount != 2 || row < 0) return
        // A slice_id column wins over an id column, and with neither the double click does
        // nothing. A cell that is not a Number is ignored as well.
        val column = result.columnNames.indexOfFirst { it == "slice_id" }.takeIf { it >= 0 } ?: result.columnNames.indexOf("id")
        if (column < 0) return
        (result.getValue(page * PAGE_SIZE + row, column) as? Number)?.let { navigate(it.toLong()) }
      }
    })
    showMessage("")
  }

  /** The number of pages of [result]. */
  val pageCount: Int
    get() = maxOf(1, (result.numRows + PAGE_SIZE - 1) / PAGE_SIZE)

  fun showRunning() = showMessage("Running...")

  fun showError(text: String) = showMessage(text)

  /** Shows page [page] of [result] (clamped to its pages). */
  fun showResult(result: QueryEngine.Result, page: Int) {
    // A different result object (compared by identity) may have other columns, so the table
    // structure is rebuilt. The same object only needs its cells refreshed for another page.
    val structureChanged = result !== this.result
    this.result = result
    // The page is clamped after the result is stored, because pageCount reads the new result. For
    // example, 250 rows make 3 pages, so a request for page 5 shows page 2, labelled "Page 3 of
    // 3". An empty result still has one page: "Page 1 of 1 (0 rows)".
    this.page = page.coerceIn(0, pageCount - 1)
    if (structureChanged) model.fireTableStructureChanged() else model.fireTableDataChanged()
    pageLabel.text = "Page ${this.page + 1} of $pageCount (${result.numRows} rows)"
    // The buttons are disabled at either end, so onPageChanged never receives a page below 0 or
    // past the last page.
    previous.isEnabled = this.page > 0
    next.isEnabled = this.page < pageCount - 1
    (layout as CardLayout).show(this, RESULT)
  }

  private fun showMessage(text: String) {
    message.text = text
    (layout as CardLayout).show(this, MESSAGE)
  }

  override fun dispose() {}

  companion object {
    const val PAGE_SIZE = 100
    private const val RESULT = "result"
    private const val MESSAGE = "message"
  }
}
