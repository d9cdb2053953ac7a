package com.android.altlang.dap.trace

import com.intellij.ui.JBColor
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

/** Shows a trace row; high-frequency events (progress, output) are greyed so the requests and responses stand out. */
internal class DapTraceCellRenderer(private val tab: DapTraceTab) : DefaultTableCellRenderer() {
  override fun getTableCellRendererComponent(
    table: JTable,
    value: Any?,
    isSelected: Boolean,
    hasFocus: Boolean,
    row: Int,
    column: Int,
  ): Component {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
    val entry = tab.rows.getOrNull(row)
    if (!isSelected) foreground = if (entry?.isHighFrequency == true) JBColor.GRAY else table.foreground
    return this
  }
}
