/*
 * Collects columns of key/value groups through chained builder calls, then turns them into one
 * Swing component: a single-row grid with one cell per column, wrapped in a scroll pane. Each
 * column becomes its own grid panel, filled item by item in the order the items were added, so the
 * order of addKeyValueGroup and addColumn calls is the display order.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Builds the details view of one selected item: columns side by side, each a list of
 * [ColumnItem]s (groups of key/value rows, tables, components) from top to bottom.
 */
class SingleSelectionViewBuilder {
  /** Key/value rows under a title. */
  class KeyValueData(val title: String) {
    val entries = mutableListOf<Pair<String, String>>()

    /**
     * Returns this so that calls can be chained. Duplicate keys are kept, each as its own row, in
     * insertion order.
     */
    fun addEntry(key: String, value: String): KeyValueData {
      entries.add(key to value)
      return this
    }
  }

  /** The items of one column. */
  class ColumnContent {
    val items = mutableListOf<ColumnItem>()

    fun addKeyValueGroup(data: KeyValueData): ColumnContent {
      items.add(ColumnItem.KeyValueItem(data))
      return this
    }
  }

  private val columns = mutableListOf<ColumnContent>()

  fun addColumn(column: ColumnContent): SingleSelectionViewBuilder {
    columns.add(column)
    return this
  }

  fun buildView(): JComponent {
    // One row with one cell per column. GridLayout needs a positive count, so zero columns still
    // make one cell.
    val panel = JBPanel<JBPanel<*>>(GridLayout(1, maxOf(columns.size, 1)))
    for (column in columns) {
      val grid = KeyValueGridPanel()
      for (item in column.items) {
        when (item) {
          is ColumnItem.KeyValueItem -> {
            grid.addTitle(item.data.title)
            item.data.entries.forEach { (key, value) -> grid.addRow(key, value) }
          }
          is ColumnItem.TableItem -> {
            grid.addTitle(item.title)
            // Tables are wrapped in their own scroll pane before they are added across the full
            // width of the column.
            grid.addFullWidthComponent(JBScrollPane(item.table))
          }
          is ColumnItem.CustomComponentItem -> grid.addFullWidthComponent(item.component)
        }
      }
      panel.add(grid)
    }
    // With no columns, the grid above still has its one cell, and an empty label fills it.
    if (columns.isEmpty()) panel.add(JLabel())
    return JBScrollPane(panel)
  }

  companion object {
    fun createColumnContent(): ColumnContent = ColumnContent()

    fun createKeyValueGroup(title: String): KeyValueData = KeyValueData(title)
  }
}
