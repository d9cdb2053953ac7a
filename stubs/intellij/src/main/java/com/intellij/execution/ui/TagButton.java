// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.TagButton: a small labelled tag (a before-run task in the
// editor's "Before launch" row) with a tooltip.
package com.intellij.execution.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import java.awt.FlowLayout;
import java.util.function.Consumer;
import javax.swing.JButton;
import javax.swing.JPanel;

public class TagButton extends JPanel {
  private final JButton button;

  public TagButton(String text, Consumer<AnActionEvent> action) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    button = new JButton(text);
    button.addActionListener(e -> action.accept(null));
    add(button);
  }

  public String getText() { return button.getText(); }

  public void setToolTip(String toolTip) { button.setToolTipText(toolTip); }
}
