// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.Splitter: two components side by side (or one above the other) with a divider.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class Splitter extends JPanel {
  /** The name of the property change fired when the proportion changes. */
  public static final String PROP_PROPORTION = "proportion";

  private final JSplitPane split;

  public Splitter(boolean vertical, float proportion) {
    super(new BorderLayout());
    split = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
    split.setResizeWeight(proportion);
    add(split, BorderLayout.CENTER);
  }

  /** Whether the two components lie one above the other. */
  public boolean getOrientation() { return split.getOrientation() == JSplitPane.VERTICAL_SPLIT; }

  public JComponent getFirstComponent() { return (JComponent) split.getLeftComponent(); }

  public void setFirstComponent(JComponent component) { split.setLeftComponent(component); }

  public JComponent getSecondComponent() { return (JComponent) split.getRightComponent(); }

  public void setSecondComponent(JComponent component) { split.setRightComponent(component); }
}
