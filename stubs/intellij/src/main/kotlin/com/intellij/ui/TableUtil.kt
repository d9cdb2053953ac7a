// Stand-in for the IntelliJ Platform's com.intellij.ui.TableUtil.
package com.intellij.ui

import javax.swing.JTable

object TableUtil {
  /** Ends a running cell edit, keeping its value. */
  @JvmStatic
  fun stopEditing(table: JTable) {
    if (table.isEditing) table.cellEditor?.stopCellEditing()
  }

  @JvmStatic
  fun scrollSelectionToVisible(table: JTable) {
    val row = table.selectedRow.takeIf { it >= 0 } ?: return
    table.scrollRectToVisible(table.getCellRect(row, 0, true))
  }
}
