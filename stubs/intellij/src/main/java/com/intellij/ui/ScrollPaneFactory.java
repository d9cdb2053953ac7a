// Stand-in for the IntelliJ Platform's com.intellij.ui.ScrollPaneFactory: plain scroll panes.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JScrollPane;

public final class ScrollPaneFactory {
  private ScrollPaneFactory() {}

  /**
   * This stub returns a plain JScrollPane, where the platform's factory builds a JBScrollPane.
   */
  public static JScrollPane createScrollPane(Component view) { return new JScrollPane(view); }
  /** Without a border when [withoutBorder]. */
  public static JScrollPane createScrollPane(Component view, boolean withoutBorder) {
    JScrollPane pane = new JScrollPane(view);
    if (withoutBorder) pane.setBorder(javax.swing.BorderFactory.createEmptyBorder());
    return pane;
  }

  public static JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) { return new JScrollPane(view, vsbPolicy, hsbPolicy); }
}
