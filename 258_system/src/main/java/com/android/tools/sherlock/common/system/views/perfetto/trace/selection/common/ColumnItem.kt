package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

import javax.swing.JComponent
import javax.swing.JTable

/**
 * Defines the possible types of items that can be displayed in a column.
 */
sealed interface ColumnItem {
  /**
   * The interface is sealed, so a `when` over these variants can be exhaustive without an else
   * branch.
   */
  data class KeyValueItem(val data: SingleSelectionViewBuilder.KeyValueData) : ColumnItem
  data class TableItem(val title: String, val table: JTable) : ColumnItem
  data class CustomComponentItem(val component: JComponent) : ColumnItem
}
