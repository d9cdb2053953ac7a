package com.android.tools.idea.streaming.emulator.dialogs

import com.intellij.ui.TableUtil
import com.intellij.ui.scale.JBUIScale.scale
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ListTableModel
import java.awt.FontMetrics
import java.text.BreakIterator
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.event.TableModelEvent
import kotlin.math.max

/**
 * A table whose first column takes up the table width that is not needed by the other columns.
 *
 * If [emptyTextMessage] is provided, its lines are shown as empty text when the table has no rows,
 * and each line is wrapped to fit within the table's visible width.
 */
internal class ExtendedControlsTable<T>(tableModel: ListTableModel<T>, tableName: String, private val emptyTextMessage: String? = null) : TableView<T>(tableModel) {

  private var preferredColumnWidths: IntArray? = null
  private var lastTableWidth = 0

  // Width used for the most recently wrapped empty text message, or `0` if it hasn't been wrapped
  // for the current table width.
  private var lastEmptyTextWidth = 0

  /**
   * Empty-text lines are set here unwrapped; they are rewrapped to the visible width on the first
   * layout with a positive width.
   */
  init {
    name = tableName
    emptyTextMessage?.let { setEmptyTextLines(it.lines()) }
    createDefaultColumnsFromModel()
    tableHeader.reorderingAllowed = false
    autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
    selectionModel.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
    addPropertyChangeListener { event ->
      if (event.propertyName == "model") {
        // A new model may bring different columns and rows, so the cached widths must be
        // recomputed.
        preferredColumnWidths = null
      }
    }
  }

  /**
   * Selects the row that corresponds to the given model index.
   */
  fun selectModelRow(modelRow: Int) {
    // Out-of-range model rows and empty tables are never converted; they clear the selection
    // instead.
    val viewRow = if (rowCount > 0 && modelRow in 0..<listTableModel.rowCount) convertRowIndexToView(modelRow) else -1
    if (viewRow >= 0) {
      selectionModel.setSelectionInterval(viewRow, viewRow)
      TableUtil.scrollSelectionToVisible(this)
    }
    else {
      selectionModel.clearSelection()
    }
  }

  /**
   * Selects a row after a removal.
   */
  fun selectRowAfterRemoval(previousMinSelectionIndex: Int): Boolean {
    selectionModel.clearSelection()
    if (rowCount <= 0) {
      return false
    }
    // Example: with 5 rows left and a previous minimum of 5, row 4 (the new last row) is selected;
    // a previous minimum of -1 selects row 0.
    val selectedRow = previousMinSelectionIndex.coerceIn(0, rowCount - 1)
    selectionModel.setSelectionInterval(selectedRow, selectedRow)
    TableUtil.scrollSelectionToVisible(this)
    return true
  }

  private fun getPreferredColumnWidth(column: Int): Int? {
    val tableWidth = width - insets.left - insets.right
    // Before the first layout the width is 0; returning null leaves the column's preferred width
    // untouched.
    if (tableWidth <= 0) {
      return null
    }

    var columnWidths = preferredColumnWidths
    // The cache is valid only for the width it was computed at.
    if (columnWidths == null || lastTableWidth != tableWidth) {
      columnWidths = calculatePreferredColumnWidths(tableWidth)
      preferredColumnWidths = columnWidths
      lastTableWidth = tableWidth
    }
    return columnWidths[column]
  }

  private fun calculatePreferredColumnWidths(tableWidth: Int): IntArray {
    val columnWidths = IntArray(columnCount)
    var cumulativeWidth = 0
    // Columns are computed right to left so that the widths of columns 1..n-1 are summed before
    // column 0 takes the remainder. Example: table 500, columns 1 and 2 need 120 and 80, so column
    // 0 gets 300. Column 0 never drops below its header width plus padding, so the total can
    // exceed the table width.
    for (i in (0..<columnCount).reversed()) {
      val caclulatedWidth = if (i == 0) {
        // Slurp up excessive width in the first column.
        max((tableWidth - cumulativeWidth), getColumnHeaderWidth(0) + scale(COLUMN_PADDING))
      }
      else {
        calculatePreferredColumnWidth(i)
      }
      columnWidths[i] = caclulatedWidth
      cumulativeWidth += caclulatedWidth
    }
    return columnWidths
  }

  override fun updateUI() {
    super.updateUI()

    // Fonts and scaling may change with the look and feel, so both caches are reset and the next
    // layout measures again.
    preferredColumnWidths = null
    lastEmptyTextWidth = 0

    if (emptyTextMessage != null) {
      for (fragment in emptyText.getWrappedFragmentsIterable()) {
        fragment.updateUI()
      }
    }
  }

  override fun doLayout() {
    for (column in 0 ..< columnCount) {
      getPreferredColumnWidth(column)?.let { width -> columnModel.getColumn(column).preferredWidth = width }
    }
    // Runs before super.doLayout() so the preferred widths just set are used in this same pass.
    updateWrappedEmptyText()
    super.doLayout()
  }

  /**
   * Wraps [emptyTextMessage] so that its lines fit within the table's visible width. The result is written to [emptyText].
   */
  private fun updateWrappedEmptyText() {
    val message = emptyTextMessage ?: return

    val availableWidth = width - insets.left - insets.right - scale(EMPTY_TEXT_PADDING)
    // A zero lastEmptyTextWidth never matches a positive width, so a reset always forces
    // rewrapping.
    if (availableWidth <= 0 || availableWidth == lastEmptyTextWidth) {
      return
    }
    lastEmptyTextWidth = availableWidth

    val font = emptyText.component.font ?: getFont()
    val fontMetrics = getFontMetrics(font)
    val wrappedLines = buildList {
      for (paragraph in message.lines()) {
        wrapParagraph(paragraph, fontMetrics, availableWidth)
      }
    }
    setEmptyTextLines(wrappedLines)
  }

  private fun setEmptyTextLines(lines: List<String>) {
    if (lines.isEmpty()) {
      emptyText.clear()
    }
    else {
      emptyText.setText(lines[0])
      for (i in 1 ..< lines.size) {
        emptyText.appendLine(lines[i])
      }
    }
  }

  override fun tableChanged(event: TableModelEvent) {
    // Cell contents drive the column widths, so any data change drops the cache.
    preferredColumnWidths = null
    super.tableChanged(event)
    // Lay out again so that the column widths and the wrapped empty text are recomputed.
    revalidate()
  }

  /**
   * Calculates a custom width for the given column that corresponds to the width of its content.
   *
   * The column is never narrower than the width required by its header.
   */
  private fun calculatePreferredColumnWidth(column: Int): Int {
    return max(getColumnHeaderWidth(column), getColumnDataWidth(column)) + scale(COLUMN_PADDING)
  }

  private fun getColumnHeaderWidth(column: Int): Int {
    val headerFontMetrics = tableHeader.getFontMetrics(tableHeader.font)
    return headerFontMetrics.stringWidth(getColumnName(column)) + scale(HEADER_GAP)
  }

  private fun getColumnDataWidth(column: Int): Int {
    var width = 0
    for (row in 0 ..< rowCount) {
      val renderer = getCellRenderer(row, column)
      val component = prepareRenderer(renderer, row, column)
      val r = component.preferredSize
      // An empty table yields 0, leaving the header width to decide.
      width = max(width, r.width + intercellSpacing.width)
    }
    return width
  }

  companion object {
    private const val HEADER_GAP = 17
    private const val COLUMN_PADDING = 16
    private const val EMPTY_TEXT_PADDING = 16

    /**
     * Wraps [paragraph] using the breaking opportunities defined by [BreakIterator.getLineInstance].
     * Each wrapped line is appended to this list.
     */
    private fun MutableList<String>.wrapParagraph(paragraph: String, fontMetrics: FontMetrics, availableWidth: Int) {
      // Trailing whitespace would add width without visible text. A blank paragraph is kept as an
      // empty line.
      val text = paragraph.trimTrailingBreakingWhitespace()
      if (text.isEmpty()) {
        add("")
        return
      }
      if (fontMetrics.stringWidth(text) <= availableWidth) {
        add(text)
        return
      }

      val iterator = BreakIterator.getLineInstance().apply { setText(text) }
      var lineStart = iterator.first()
      while (lineStart < text.length) {
        // Greedily take as many words (the substrings delimited by the break iterator) as fit into one line.
        var lineEnd = lineStart
        var hasContent = false
        var word = iterator.following(lineStart)
        while (word != BreakIterator.DONE) {
          val progress = text.substring(lineStart, word).trimTrailingBreakingWhitespace()
          val width = fontMetrics.stringWidth(progress)
          // Once the line has text, the word that would overflow starts the next line; lineEnd
          // stays at the previous break.
          if (hasContent && width > availableWidth) {
            break
          }
          // The first break is always taken, so lineEnd moves past lineStart and the outer loop
          // always advances.
          lineEnd = word
          hasContent = progress.isNotEmpty()
          // An overlong word is kept whole on its own line rather than split.
          if (hasContent && width > availableWidth) {
            // A single word that is too long for the space.
            break
          }
          word = iterator.next()
        }

        val line = text.substring(lineStart, lineEnd).trimTrailingBreakingWhitespace()
        if (line.isNotEmpty()) {
          add(line)
        }
        // Skip whitespace before the next line starts.
        lineStart = lineEnd
        // Character.isWhitespace is false for non-breaking spaces, so those are never skipped or
        // trimmed.
        while (lineStart < text.length && Character.isWhitespace(text[lineStart])) {
          lineStart++
        }
      }
    }

    /** Removes trailing whitespace, keeping non-breaking spaces. */
    private fun String.trimTrailingBreakingWhitespace(): String {
      var end = length
      while (end > 0 && Character.isWhitespace(this[end - 1])) {
        end--
      }
      return substring(0, end)
    }
  }
}
