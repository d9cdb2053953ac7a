package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.JPanel
import javax.swing.JTextArea

/** The SQL editor of the query shell: a monospaced text area, with the [document] view of its text. */
class ViewQueryShellSqlEditor private constructor() : JPanel(BorderLayout()) {
  private val textArea = JTextArea(8, 80).apply { font = Font(Font.MONOSPACED, Font.PLAIN, 13) }

  /** The query text. */
  var text: String
    get() = textArea.text
    set(value) {
      textArea.text = value
    }

  /** The editor's text as a document. */
  val document: Document = object : Document {
    override val text: String
      get() = textArea.text
    override val isWritable: Boolean = true

    override fun setText(text: CharSequence) {
      textArea.text = text.toString()
    }
  }

  init {
    add(JBScrollPane(textArea), BorderLayout.CENTER)
  }

  override fun getFont(): Font? = textArea?.font ?: super.getFont()

  override fun requestFocusInWindow(): Boolean = textArea.requestFocusInWindow()

  override fun addKeyListener(l: java.awt.event.KeyListener?) = textArea.addKeyListener(l)

  /** The text area that takes the keys (for shortcuts). */
  val editorComponent: JTextArea
    get() = textArea

  companion object {
    fun create(project: Project): ViewQueryShellSqlEditor = ViewQueryShellSqlEditor()
  }
}
