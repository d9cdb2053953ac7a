/*
 * Presents the trace tab's rows to a Swing table, reading them from the tab on each call instead
 * of keeping a copy; columns follow the order of the tab's Column entries.
 */
package com.android.altlang.dap.trace

import java.util.Date
import javax.swing.table.AbstractTableModel

/** The trace table's rows: [DapTraceTab.rows], each with its time and summary. */
internal class DapTraceTableModel(private val tab: DapTraceTab) : AbstractTableModel() {
  override fun getRowCount(): Int = tab.rows.size

  override fun getColumnCount(): Int = DapTraceTab.Column.entries.size

  override fun getColumnName(column: Int): String = DapTraceTab.Column.entries[column].title

  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
    val entry = tab.rows.getOrNull(rowIndex) ?: return null
    return when (DapTraceTab.Column.entries[columnIndex]) {
      // Formatting holds a lock on the tab's shared format object, so other code using it must
      // lock the same object.
      DapTraceTab.Column.TIME -> synchronized(tab.timeFormat) { tab.timeFormat.format(Date(entry.timestampMillis)) }
      DapTraceTab.Column.SUMMARY -> entry.summary
    }
  }

  override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false
}
