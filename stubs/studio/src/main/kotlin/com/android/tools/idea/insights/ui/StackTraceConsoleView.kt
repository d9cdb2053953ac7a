// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.ui.StackTraceConsoleView: a read-only
// console showing a stack trace.
package com.android.tools.idea.insights.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.Font
import javax.swing.JScrollPane
import javax.swing.JTextArea

class StackTraceConsoleView(val project: Project, parentDisposable: Disposable) {
  private val textArea = JTextArea().apply {
    isEditable = false
    font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
    name = "stackTraceConsole"
  }

  val component = JScrollPane(textArea)

  var text: String
    get() = textArea.text
    set(value) {
      textArea.text = value
      textArea.caretPosition = 0
    }

  /** Whether long lines wrap. */
  var isSoftWrap: Boolean
    get() = textArea.lineWrap
    set(value) {
      textArea.lineWrap = value
    }
}
