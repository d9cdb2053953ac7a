// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.TextAttributes: how a text range is
// coloured (only the background is read here). In Java, as the platform's is, so that Kotlin callers may read the
// colour as either nullable or not.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

public class TextAttributes {
  private Color backgroundColor;

  public TextAttributes() {}

  public TextAttributes(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }
}
