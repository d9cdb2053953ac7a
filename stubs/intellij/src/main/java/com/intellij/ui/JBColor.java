// Stand-in for the IntelliJ Platform's com.intellij.ui.JBColor: a colour (this host has one theme, the light one).
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
  public static final JBColor GRAY = new JBColor(Color.GRAY, Color.GRAY);

  public JBColor(int rgb, int darkRgb) { super(rgb); }

  public JBColor(Color regular, Color dark) { super(regular.getRGB(), true); }

  /** The colour [supplier] gives (this host has one theme, so it is read once). */
  public static JBColor lazy(java.util.function.Supplier<? extends Color> supplier) {
    Color color = supplier.get();
    return new JBColor(color, color);
  }

  /** This host's look is light. */
  public static boolean isBright() { return true; }

  /** The look and feel's colour [name], else [defaultColor]. */
  public static Color namedColor(String name, Color defaultColor) {
    Color color = javax.swing.UIManager.getColor(name);
    return color != null ? color : defaultColor;
  }

  /** A colour that stands for "no colour under the key" when given to [get] as its default. */
  public static JBColor marker(String name) {
    JBColor marker = new JBColor(new Color(0, 0, 0, 0), new Color(0, 0, 0, 0));
    marker.markerName = name;
    return marker;
  }

  private String markerName;

  /** The look and feel's colour [colorId], else [defaultColor]; with a [marker] as the default, a missing colour is an error. */
  public static Color get(String colorId, Color defaultColor) {
    Color color = javax.swing.UIManager.getColor(colorId);
    if (color != null) return color;
    if (defaultColor instanceof JBColor && ((JBColor) defaultColor).markerName != null) {
      throw new AssertionError("No colour under " + colorId);
    }
    return defaultColor;
  }

  public static Color border() { return Color.LIGHT_GRAY; }

  public static Color background() { return javax.swing.UIManager.getColor("Panel.background") != null ? javax.swing.UIManager.getColor("Panel.background") : Color.WHITE; }

  public static Color foreground() { return javax.swing.UIManager.getColor("Label.foreground") != null ? javax.swing.UIManager.getColor("Label.foreground") : Color.BLACK; }
}
