// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTextField: a Swing text field.
package com.intellij.ui.components

import javax.swing.JTextField

open class JBTextField @JvmOverloads constructor(columns: Int = 0) : JTextField(columns) {
  constructor(text: String) : this(0) {
    this.text = text
  }

  /** Shown in the empty field. */
  val emptyText: com.intellij.util.ui.StatusText = object : com.intellij.util.ui.StatusText(this) {
    override fun isStatusVisible() = this@JBTextField.text.isEmpty()
  }

  override fun paintComponent(g: java.awt.Graphics) {
    super.paintComponent(g)
    emptyText.paint(this, g)
  }
}
