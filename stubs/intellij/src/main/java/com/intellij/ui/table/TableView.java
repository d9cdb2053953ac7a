// Stand-in for the IntelliJ Platform's com.intellij.ui.table.TableView: a table over a ListTableModel whose columns render and edit cells.
package com.intellij.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class TableView<Item> extends JBTable {
  public TableView(ListTableModel<Item> model) {
    super(model);
    applyWidths();
  }

  /** The table itself, as the component to place. */
  public javax.swing.JTable getComponent() { return this; }

  @SuppressWarnings("unchecked")
  public ListTableModel<Item> getListTableModel() { return (ListTableModel<Item>) getModel(); }

  /** The item of the selected row (the first, when several are selected), or null. */
  public Item getSelectedObject() {
    int row = getSelectedRow();
    return row < 0 ? null : getListTableModel().getItem(convertRowIndexToModel(row));
  }

  /** The items of the selected rows. */
  public java.util.List<Item> getSelectedObjects() {
    java.util.List<Item> items = new java.util.ArrayList<>();
    for (int row : getSelectedRows()) items.add(getListTableModel().getItem(convertRowIndexToModel(row)));
    return items;
  }

  private void applyWidths() {
    ColumnInfo[] columns = getListTableModel().getColumnInfos();
    for (int i = 0; i < columns.length && i < getColumnModel().getColumnCount(); i++) {
      int width = columns[i].getWidth(this);
      if (width > 0) getColumnModel().getColumn(i).setMaxWidth(width);
    }
  }

  @SuppressWarnings("unchecked")
  @Override public TableCellRenderer getCellRenderer(int row, int column) {
    ListTableModel<Item> model = getListTableModel();
    TableCellRenderer renderer = model.getColumnInfos()[convertColumnIndexToModel(column)].getRenderer(model.getItem(convertRowIndexToModel(row)));
    return renderer != null ? renderer : super.getCellRenderer(row, column);
  }

  @SuppressWarnings("unchecked")
  @Override public TableCellEditor getCellEditor(int row, int column) {
    ListTableModel<Item> model = getListTableModel();
    TableCellEditor editor = model.getColumnInfos()[convertColumnIndexToModel(column)].getEditor(model.getItem(convertRowIndexToModel(row)));
    return editor != null ? editor : super.getCellEditor(row, column);
  }
}
