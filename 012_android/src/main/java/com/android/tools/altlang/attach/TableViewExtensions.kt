/*
 * Gives a JBTable a flat, row-oriented look with custom empty-state text and no grid, borders or
 * spacing.
 */
package com.android.tools.altlang.attach

import com.intellij.ui.table.JBTable
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JTable

fun JBTable.initDefault(emptyText: String) {
  getEmptyText().setText(emptyText)
  autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
  tableHeader.border = BorderFactory.createEmptyBorder()
  setShowGrid(false)
  showVerticalLines = false
  cellSelectionEnabled = false
  // This must come after the line above, because disabling cell selection also turns off row
  // selection, and this turns whole-row selection back on.
  rowSelectionAllowed = true
  intercellSpacing = Dimension(0, 0)
  columnModel.columnMargin = 0
  rowMargin = 0
}
