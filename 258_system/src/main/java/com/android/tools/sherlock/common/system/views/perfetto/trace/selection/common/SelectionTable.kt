package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Cursor
import java.awt.Point
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.text.DecimalFormat
import javax.swing.DefaultCellEditor
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.TransferHandler
import javax.swing.event.ChangeEvent
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableCellEditor
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter

/**
 * A read-only table for multi-selection details.
 *
 * Has out-of-the-box support for the following scenarios:
 *
 * - `double` columns are rendered with decimal formatting.
 * - [HyperlinkCell] values are rendered as links and invoke their action when clicked.
 * - Selected cells can be copied as TSV text.
 */
internal class SelectionTable(model: TableModel) : JBTable(model) {

  private val readOnlyCellEditor = ReadOnlyCellEditor()

  /** A table model with a fixed set of named columns and their column types. */
  internal class SelectionTableModel(colTypeByName: Map<String, Class<*>>) :
      DefaultTableModel(colTypeByName.keys.toTypedArray(), 0) {

    // Names and types come from the same map, so index i pairs each header with its type. A column
    // needs the primitive double type to get decimal formatting, or HyperlinkCell to render as a
    // link.
    private val columnsTypes: Array<Class<*>> = colTypeByName.values.toTypedArray()

    override fun isCellEditable(row: Int, column: Int) = false

    /** Returns the column type declared in [columnsTypes]. */
    override fun getColumnClass(columnIndex: Int): Class<*> = columnsTypes[columnIndex]
  }

  init {
    // This handles column sorting
    if (rowSorter?.model == null) {
      // Clicking a header sorts the rows, so view row indices can differ from model row indices.
      setRowSorter(TableRowSorter(model))
    }

    // This handles decimal formatting
    setDefaultRenderer(Double::class.javaPrimitiveType, DecimalRenderer())

    // This handles hyperlink rendering
    setDefaultRenderer(HyperlinkCell::class.java, HyperlinkRenderer())

    // Cell selection lets a block of cells be selected and copied as selected rows × selected
    // columns.
    cellSelectionEnabled = true
    transferHandler = SelectedCellsTransferHandler()

    // SelectionTable is read-only
    putClientProperty("JTable.autoStartsEdit", false)
    // Focus loss closes the read-only editor rather than leaving it open.
    putClientProperty("terminateEditOnFocusLost", true)

    // Add hyperlink click listener
    addMouseListener(
        object : MouseAdapter() {
          override fun mouseClicked(e: MouseEvent) {
            // Clicks on non-link cells, or on links without an action, do nothing.
            getActionableCell(e.point)?.action?.invoke()
          }

          override fun mouseExited(e: MouseEvent?) {
            // Resets the hand cursor, which would otherwise stay after leaving over a link.
            cursor = Cursor.getDefaultCursor()
          }
        }
    )

    addMouseMotionListener(
        object : MouseMotionAdapter() {
          override fun mouseMoved(e: MouseEvent) {
            cursor =
                getActionableCell(e.point)?.let { Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) }
                    ?: Cursor.getDefaultCursor()
          }
        }
    )
  }

  private fun getActionableCell(point: Point): HyperlinkCell? {
    val viewRow = rowAtPoint(point)
    val viewCol = columnAtPoint(point)
    // Points outside any row or column, such as blank space below the last row, give -1.
    if (viewRow == -1 || viewCol == -1) return null
    // The model is indexed by model positions, which differ from view positions after sorting or
    // column moves.
    val modelRow = convertRowIndexToModel(viewRow)
    val modelCol = convertColumnIndexToModel(viewCol)
    return model.getValueAt(modelRow, modelCol) as? HyperlinkCell
  }

  /** Global helper to get displayed text (for the cell editor and copying). */
  fun getDisplayedText(row: Int, column: Int): String {
    // row and column are view indices here.
    val value = getValueAt(row, column)
    if (value is HyperlinkCell) return value.displayText

    // Check if the value has a custom renderer associated with it
    val renderer = getCellRenderer(row, column)
    // Running the real renderer makes copied text match what is shown. For example, a double
    // 1234.5 copies as "1,234.50".
    val component = prepareRenderer(renderer, row, column)

    // We only need text from JLabels (where our decimal formatting happens)
    return (component as? JLabel)?.text ?: value?.toString() ?: ""
  }

  /**
   * Formats currently selected cells as TSV (Tab-Separated Values).
   *
   * @return Formatted string, or null if no cells are selected.
   */
  fun getSelectedCellsAsText(): String? {
    // Rows come in view (sorted) order, so the copied text matches the on-screen order.
    val rows = selectedRows
    val columns = selectedColumns

    if (rows.isEmpty() || columns.isEmpty()) return null

    // For every row, join columns with Tabs (\t), then join the rows with new-lines (\n)
    val rowStrings =
        rows.joinToString("\n") { row ->
          columns.joinToString("\t") { col -> escapeTsv(getDisplayedText(row, col)) }
        }

    return rowStrings
  }

  private fun escapeTsv(text: String) =
      text.replace(TSV_SEPARATOR_REGEX, " ")

  /**
   * Link cells never open the editor, so clicking one runs its action instead.
   */
  override fun isCellEditable(row: Int, column: Int) = getValueAt(row, column) !is HyperlinkCell

  /**
   * Every cell uses the read-only [ReadOnlyCellEditor], so its text can be selected and copied but
   * not changed.
   */
  override fun getCellEditor(row: Int, column: Int): TableCellEditor = readOnlyCellEditor

  /** Removes the editor without writing any value back to the model, since the table is read-only. */
  override fun editingStopped(e: ChangeEvent?) {
    // Overriding this skips JTable's write-back through setValueAt, so editing never changes the
    // model.
    removeEditor()
  }

  private class HyperlinkRenderer : DefaultTableCellRenderer() {

    override fun setValue(value: Any?) {
      (if (value is HyperlinkCell) {
            "<html><u><font color='blue'>${value.displayText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</font></u></html>"
          } else {
            value?.toString() ?: ""
          })
          .also { super.setValue(it) }
    }
  }

  /**
   * The pattern has a grouping separator and 2 to 3 fraction digits. For example, 3 gives "3.00"
   * and 1234.5678 gives "1,234.568".
   */
  private class DecimalRenderer(decimalPattern: String = "#,##0.00#") : DefaultTableCellRenderer() {

    private val formatter = DecimalFormat(decimalPattern)

    // Numbers are formatted with [formatter]; any other value is rendered as-is.
    override fun setValue(value: Any?) {
      when (value is Number) {
        true ->
            text =
                try {
                  formatter.format(value)
                } catch (e: IllegalArgumentException) {
                  // Fall back to the plain value if the formatter rejects it
                  value.toString()
                }
        false -> super.setValue(value)
      }
    }
  }

  private class ReadOnlyCellEditor : DefaultCellEditor(JBTextField()) {

    private val textField = component as JBTextField

    init {
      // A single click only selects a cell or follows a link. A double click opens the editor.
      clickCountToStart = 2
      textField.isEditable = false
      textField.border = JBUI.Borders.empty()
    }

    override fun getTableCellEditorComponent(
        table: JTable,
        value: Any?,
        isSelected: Boolean,
        row: Int,
        column: Int,
    ): Component {
      // The super call sets the editor's value, which is then replaced with the displayed text so
      // the field shows formatted values.
      super.getTableCellEditorComponent(table, value, isSelected, row, column)
      textField.text =
          (table as? SelectionTable)?.getDisplayedText(row, column) ?: value?.toString() ?: ""
      textField.font = table.font
      textField.background = table.background
      textField.foreground = table.foreground
      // Focus the field and select its text once the editor has been shown
      SwingUtilities.invokeLater {
        textField.requestFocusInWindow()
        textField.selectAll()
      }
      return textField
    }
  }

  private class SelectedCellsTransferHandler : TransferHandler() {

    /**
     * Only copying is offered, so a cut or move can never remove data from the table.
     */
    override fun getSourceActions(c: JComponent) = COPY

    // Bridges our Grid data directly into the OS Clipboard
    override fun createTransferable(c: JComponent): Transferable? =
        (c as? SelectionTable)?.getSelectedCellsAsText()?.let { StringSelection(it) }
  }
}

/** Tabs and line breaks, which would split a copied cell into several. */
private val TSV_SEPARATOR_REGEX = Regex("[\\t\\r\\n]")
