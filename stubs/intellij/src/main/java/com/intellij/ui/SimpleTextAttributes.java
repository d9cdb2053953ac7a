// Stand-in for the IntelliJ Platform's com.intellij.ui.SimpleTextAttributes: the style and colour of a text fragment.
// Java, as the platform's is: Kotlin callers see getFgColor() as a platform type.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;

public final class SimpleTextAttributes {
  public static final int STYLE_PLAIN = Font.PLAIN;
  public static final int STYLE_BOLD = Font.BOLD;
  /**
   * Bit 4 here, but the platform's STYLE_UNDERLINE is 16 and its bit 4 is STYLE_STRIKEOUT, so a
   * raw style int does not mean the same in both.
   */
  public static final int STYLE_UNDERLINE = 4;

  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, new Color(0xC6, 0x28, 0x28));
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(STYLE_UNDERLINE, new Color(0x2A, 0x6E, 0xD0));

  private final int style;
  private final Color fgColor;

  public SimpleTextAttributes(int style, Color fgColor) {
    this.style = style;
    this.fgColor = fgColor;
  }

  public int getStyle() {
    return style;
  }

  public Color getFgColor() {
    return fgColor;
  }

  public int getFontStyle() {
    return style & (Font.BOLD | Font.ITALIC);
  }

  public boolean isLink() {
    return (style & STYLE_UNDERLINE) != 0;
  }
}
