// Stand-in for the IntelliJ Platform's com.intellij.ui.PanelWithAnchor: a panel whose label column lines up with an anchor.
package com.intellij.ui;

import javax.swing.JComponent;

public interface PanelWithAnchor {
  JComponent getAnchor();
  void setAnchor(JComponent anchor);
}
