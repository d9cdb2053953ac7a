// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorFactory: editors as plain Swing text areas
// (monospaced, line numbers shown as a row header when the settings ask for them).
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

class EditorFactory private constructor() {
  fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor = TextAreaEditor(document, project)

  fun releaseEditor(editor: Editor) {}

  /** The listeners of every document's changes. */
  val eventMulticaster = com.intellij.openapi.editor.event.EditorEventMulticaster()

  private class TextAreaEditor(override val document: Document, override val project: Project?) : Editor {
    override val settings = EditorSettings()

    override val component: JComponent by lazy {
      val area = JTextArea(document.text).apply {
        isEditable = this@TextAreaEditor.document.isWritable
        font = Font(Font.MONOSPACED, Font.PLAIN, 12)
      }
      JScrollPane(area).apply {
        if (settings.isLineNumbersShown) {
          setRowHeaderView(JTextArea((1..area.lineCount).joinToString("\n")).apply { isEditable = false; font = area.font })
        }
      }
    }
  }

  companion object {
    private val instance = EditorFactory()

    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}
