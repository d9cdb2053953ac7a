// Stand-in for the IntelliJ Platform's com.intellij.ui.BooleanTableCellRenderer: a check box showing a Boolean cell.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class BooleanTableCellRenderer extends JCheckBox implements TableCellRenderer {
  public BooleanTableCellRenderer() {
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
    setSelected(Boolean.TRUE.equals(value));
    setBackground(selected ? table.getSelectionBackground() : table.getBackground());
    return this;
  }
}
