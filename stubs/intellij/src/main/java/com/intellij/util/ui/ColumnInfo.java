// Stand-in for the IntelliJ Platform's com.intellij.util.ui.ColumnInfo: one column of a ListTableModel.
package com.intellij.util.ui;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnInfo<Item, Aspect> {
  private final String name;

  public ColumnInfo(String name) {
    this.name = name;
  }

  public String getName() { return name; }

  public abstract Aspect valueOf(Item item);

  public void setValue(Item item, Aspect value) {}

  public boolean isCellEditable(Item item) { return false; }

  public Class<?> getColumnClass() { return String.class; }

  public TableCellRenderer getRenderer(Item item) { return null; }

  public TableCellEditor getEditor(Item item) { return null; }

  /** A value as wide as the column's widest, or null. */
  public String getPreferredStringValue() { return null; }

  /** The column's fixed width, or -1 for the table's own. */
  public int getWidth(JTable table) { return -1; }
}
