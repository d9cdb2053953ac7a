// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.TextFieldWithBrowseButton: a text field and a "..." button.
package com.intellij.openapi.ui

import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JPanel

open class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
  val textField = JBTextField(25)
  private val button = JButton("...")

  init {
    add(textField, BorderLayout.CENTER)
    add(button, BorderLayout.EAST)
  }

  var text: String
    get() = textField.text
    set(value) { textField.text = value }

  /** Runs [listener] when the button is pressed. */
  fun addActionListener(listener: ActionListener) = button.addActionListener(listener)
}
