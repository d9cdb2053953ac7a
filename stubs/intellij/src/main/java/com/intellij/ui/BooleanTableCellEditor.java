// Stand-in for the IntelliJ Platform's com.intellij.ui.BooleanTableCellEditor: a check box editing a Boolean cell.
package com.intellij.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class BooleanTableCellEditor extends DefaultCellEditor {
  public BooleanTableCellEditor() {
    super(new JCheckBox());
    ((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
  }
}
