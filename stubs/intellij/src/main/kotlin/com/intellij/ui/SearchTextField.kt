// Stand-in for the IntelliJ Platform's com.intellij.ui.SearchTextField: a text field for a search.
package com.intellij.ui

import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JPanel

class SearchTextField(historyEnabled: Boolean = true) : JPanel(BorderLayout()) {
  val textEditor = JBTextField()

  var text: String
    get() = textEditor.text
    set(value) {
      textEditor.text = value
    }

  init {
    add(textEditor, BorderLayout.CENTER)
  }

  fun addDocumentListener(listener: javax.swing.event.DocumentListener) = textEditor.document.addDocumentListener(listener)
}
