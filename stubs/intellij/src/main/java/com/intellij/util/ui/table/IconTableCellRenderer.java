// Stand-in for the IntelliJ Platform's com.intellij.util.ui.table.IconTableCellRenderer: a text cell with an icon before it.
package com.intellij.util.ui.table;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class IconTableCellRenderer<T> extends DefaultTableCellRenderer {
  protected abstract Icon getIcon(T value, JTable table, int row);

  @SuppressWarnings("unchecked")
  @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
    super.getTableCellRendererComponent(table, value, selected, focus, row, column);
    setIcon(value == null ? null : getIcon((T) value, table, row));
    return this;
  }
}
