// Stand-in for the IntelliJ Platform's com.intellij.ui.RawCommandLineEditor: a one-line field for command-line arguments.
package com.intellij.ui

import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JPanel

class RawCommandLineEditor : JPanel(BorderLayout()) {
  val textField = JBTextField()

  init {
    add(textField, BorderLayout.CENTER)
  }

  var text: String
    get() = textField.text
    set(value) {
      textField.text = value
    }
}
