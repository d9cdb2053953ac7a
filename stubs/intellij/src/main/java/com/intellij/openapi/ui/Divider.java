// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.Divider: the bar between a splitter's two components.
// Mouse listeners added to it hear the mouse on the splitter's divider.
package com.intellij.openapi.ui;

import javax.swing.JPanel;

public class Divider extends JPanel {
}
