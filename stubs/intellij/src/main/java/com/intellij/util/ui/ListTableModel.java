// Stand-in for the IntelliJ Platform's com.intellij.util.ui.ListTableModel: a table over a list of items, a ColumnInfo per column.
package com.intellij.util.ui;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.AbstractTableModel;

public class ListTableModel<Item> extends AbstractTableModel {
  private ColumnInfo[] columns;
  private boolean sortable = true;
  private List<Item> items;

  public ListTableModel(ColumnInfo... columns) {
    this(columns, new ArrayList<>(), 0);
  }

  /**
   * The selectedColumn argument is ignored in this stub, unlike IntelliJ, which keeps it as the
   * column the table is sorted by.
   */
  public ListTableModel(ColumnInfo[] columns, List<Item> items, int selectedColumn) {
    this.columns = columns;
    this.items = new ArrayList<>(items);
  }

  public ColumnInfo[] getColumnInfos() { return columns; }

  public void setColumnInfos(ColumnInfo[] columns) {
    this.columns = columns;
    fireTableStructureChanged();
  }

  public boolean isSortable() { return sortable; }

  public void setSortable(boolean sortable) { this.sortable = sortable; }

  public List<Item> getItems() { return new ArrayList<>(items); }

  public void setItems(List<Item> items) {
    this.items = new ArrayList<>(items);
    fireTableDataChanged();
  }

  public Item getItem(int row) { return items.get(row); }

  public void setItem(int row, Item item) {
    items.set(row, item);
    fireTableRowsUpdated(row, row);
  }

  public void addRow(Item item) {
    items.add(item);
    fireTableRowsInserted(items.size() - 1, items.size() - 1);
  }

  public void removeRow(int row) {
    items.remove(row);
    fireTableRowsDeleted(row, row);
  }

  @Override public int getRowCount() { return items.size(); }

  @Override public int getColumnCount() { return columns.length; }

  @Override public String getColumnName(int column) { return columns[column].getName(); }

  @Override public Class<?> getColumnClass(int column) { return columns[column].getColumnClass(); }

  @SuppressWarnings("unchecked")
  @Override public Object getValueAt(int row, int column) { return columns[column].valueOf(items.get(row)); }

  @SuppressWarnings("unchecked")
  @Override public boolean isCellEditable(int row, int column) { return columns[column].isCellEditable(items.get(row)); }

  @SuppressWarnings("unchecked")
  @Override public void setValueAt(Object value, int row, int column) {
    columns[column].setValue(items.get(row), value);
    fireTableCellUpdated(row, column);
  }
}
