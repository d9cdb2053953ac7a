// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.LabeledComponent: a component with a label beside it.
package com.intellij.openapi.ui;

import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.JBLabel;
import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LabeledComponent<Comp extends JComponent> extends JPanel implements PanelWithAnchor {
  private final JBLabel label = new JBLabel();
  private Comp component;
  private String labelLocation = BorderLayout.WEST;
  private JComponent anchor;

  public LabeledComponent() {
    super(new BorderLayout(10, 0));
    add(label, labelLocation);
  }

  public static <Comp extends JComponent> LabeledComponent<Comp> create(Comp component, String text, String labelLocation) {
    LabeledComponent<Comp> labeled = new LabeledComponent<>();
    labeled.setComponent(component);
    labeled.setText(text);
    labeled.setLabelLocation(labelLocation);
    return labeled;
  }

  public Comp getComponent() { return component; }

  public void setComponent(Comp component) {
    if (this.component != null) remove(this.component);
    this.component = component;
    if (component != null) add(component, BorderLayout.CENTER);
  }

  public JBLabel getLabel() { return label; }
  public String getText() { return label.getText(); }
  public void setText(String text) { label.setText(text); }
  public String getLabelLocation() { return labelLocation; }

  public void setLabelLocation(String location) {
    labelLocation = location;
    remove(label);
    add(label, location);
  }

  @Override public JComponent getAnchor() { return anchor; }
  @Override public void setAnchor(JComponent anchor) {
    this.anchor = anchor;
    // The anchor's width is read once, at this call, so later size changes of the anchor are not
    // followed; the platform's label measures against its anchor each time.
    label.setPreferredSize(anchor == null || anchor == label ? null : new java.awt.Dimension(anchor.getPreferredSize().width, label.getPreferredSize().height));
  }
}
