/*
 * Sets a JBTable to select whole rows only, with no grid, spacing, margins or header border,
 * columns resized to fill the width, and the given text shown when it has no rows.
 */
package com.android.tools.asfp.debug.attach

import com.intellij.ui.table.JBTable
import java.awt.Dimension
import javax.swing.BorderFactory

fun JBTable.initDefault(emptyText: String) {
  this.emptyText.text = emptyText
  autoResizeMode = JBTable.AUTO_RESIZE_ALL_COLUMNS
  tableHeader.border = BorderFactory.createEmptyBorder()
  setShowGrid(false)
  showVerticalLines = false
  cellSelectionEnabled = false
  rowSelectionAllowed = true
  intercellSpacing = Dimension(0, 0)
  columnModel.columnMargin = 0
  rowMargin = 0
}
