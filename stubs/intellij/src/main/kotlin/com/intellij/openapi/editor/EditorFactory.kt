// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorFactory: editors as plain Swing text areas
// (monospaced, with a gutter: line numbers when the settings ask for them, and line markers); typing changes the document.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

class EditorFactory private constructor() {
  fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor = TextAreaEditor(document, project)

  fun releaseEditor(editor: Editor) {}

  /** A document of [text] that belongs to no file. */
  fun createDocument(text: CharSequence): Document =
    object : Document {
      override var text: String = text.toString()
      override val isWritable: Boolean get() = true

      override fun setText(text: CharSequence) {
        this.text = text.toString()
      }
    }

  /** The listeners of every document's changes. */
  val eventMulticaster = com.intellij.openapi.editor.event.EditorEventMulticaster()

  private class TextAreaEditor(override val document: Document, override val project: Project?) :
    com.intellij.openapi.editor.impl.EditorImpl() {
    override val disposable = com.intellij.openapi.util.Disposer.newDisposable()
    override val settings = EditorSettings()
    override val caretModel = CaretModel(this)
    override val selectionModel = SelectionModel(this)
    private var updating = false

    /** The text area: typing in it replaces the document's text (in a write command, so the file is saved); a change
     *  of the document made elsewhere shows in it; its caret and selection are the editor's. */
    private val area: JTextArea by lazy {
      JTextArea(document.text).apply {
        isEditable = this@TextAreaEditor.document.isWritable
        font = Font(Font.MONOSPACED, Font.PLAIN, 12)
        this.document.addDocumentListener(object : javax.swing.event.DocumentListener {
          override fun insertUpdate(e: javax.swing.event.DocumentEvent) = typed()
          override fun removeUpdate(e: javax.swing.event.DocumentEvent) = typed()
          override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
        })
        addCaretListener { e ->
          caretModel.update(e.dot)
          selectionModel.update(minOf(e.dot, e.mark), maxOf(e.dot, e.mark))
        }
        caretModel.onMove = { caretPosition = it }
        com.intellij.codeInsight.inline.completion.InlineCompletion.install(this@TextAreaEditor, this)
        selectionModel.onChange = { start, end -> select(start, end) }
      }
    }

    init {
      document.addDocumentListener(object : com.intellij.openapi.editor.event.DocumentListener {
        override fun documentChanged(event: com.intellij.openapi.editor.event.DocumentEvent) {
          if (updating) return
          javax.swing.SwingUtilities.invokeLater {
            if (area.text != document.text) {
              updating = true
              try { area.text = document.text } finally { updating = false }
            }
            gutter.refresh()
          }
        }
      }, com.intellij.openapi.util.Disposer.newDisposable())
    }

    /** A change of the text area; the area's text is read once the event's other changes are in (one replacement). */
    private fun typed() {
      if (updating) return
      javax.swing.SwingUtilities.invokeLater {
        val text = area.text
        if (text == document.text) return@invokeLater
        updating = true
        try {
          val command = Runnable { document.setText(text) }
          project?.let { com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(it, command) } ?: command.run()
        } finally { updating = false }
        gutter.refresh()
      }
    }

    /** The gutter: line numbers when the settings show them, and the file's line markers. */
    private val gutter by lazy { com.intellij.openapi.editor.impl.EditorGutterComponentImpl(this, area).also { it.refresh() } }

    override val component: JComponent by lazy {
      JScrollPane(area).apply { setRowHeaderView(gutter) }
    }
  }

  companion object {
    private val instance = EditorFactory()

    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}
