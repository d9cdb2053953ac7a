// Stand-in for the IntelliJ Platform's com.intellij.ui.table.JBTable: a plain JTable.
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
  private final com.intellij.util.ui.StatusText emptyText = new com.intellij.util.ui.StatusText(this);

  /** Painted over the table while it has no rows. */
  public com.intellij.util.ui.StatusText getEmptyText() { return emptyText; }

  @Override protected void paintComponent(java.awt.Graphics g) {
    super.paintComponent(g);
    emptyText.paint(this, g);
  }

  /** An empty table fills its viewport, so that its empty text shows. */
  @Override public boolean getScrollableTracksViewportHeight() {
    return getRowCount() == 0 || super.getScrollableTracksViewportHeight();
  }

  public JBTable() { super(); }

  public JBTable(TableModel model) { super(model); }
}
