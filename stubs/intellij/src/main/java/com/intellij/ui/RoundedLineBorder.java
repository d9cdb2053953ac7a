// Stand-in for the IntelliJ Platform's com.intellij.ui.RoundedLineBorder: a line border with round corners.
package com.intellij.ui;

import java.awt.Color;
import javax.swing.border.LineBorder;

public class RoundedLineBorder extends LineBorder {
  public RoundedLineBorder(Color color, int arcSize) { super(color, 1, arcSize > 0); }
}
