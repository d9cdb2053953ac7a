// Stand-in for the IntelliJ Platform's com.intellij.ui.ColoredTableCellRenderer: a table cell of styled text fragments
// that [customizeCellRenderer] appends.
package com.intellij.ui

import java.awt.Component
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

abstract class ColoredTableCellRenderer : SimpleColoredComponent(), TableCellRenderer {
  protected abstract fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int)

  override fun getTableCellRendererComponent(
    table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int,
  ): Component {
    clear()
    isOpaque = true
    background = if (isSelected) table.selectionBackground else table.background
    foreground = if (isSelected) table.selectionForeground else table.foreground
    customizeCellRenderer(table, value, isSelected, hasFocus, row, column)
    return this
  }
}
