// Stand-in for the IntelliJ Platform's com.intellij.ui.EditorTextField: an editable text (one line, or many with scroll
// bars, line numbers and soft wraps as the editor's settings say) with document listeners.
package com.intellij.ui

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Font
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants

open class EditorTextField(text: String, private val project: Project?, val fileType: FileType?) : JPanel(BorderLayout()) {
  constructor(text: String) : this(text, null, null)

  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  private val area: JTextArea = JTextArea(text)

  private val scrollPane = JScrollPane(area)

  val document: Document = object : Document {
    override val text: String get() = area.text
    override val isWritable: Boolean get() = area.isEditable
    override fun setText(text: CharSequence) {
      this@EditorTextField.text = text.toString()
    }

    override fun addDocumentListener(listener: DocumentListener) = this@EditorTextField.addDocumentListener(listener)
  }

  private var editor: EditorEx? = null

  init {
    area.font = Font(Font.MONOSPACED, Font.PLAIN, 12)
    add(scrollPane)
    area.document.addDocumentListener(object : javax.swing.event.DocumentListener {
      override fun insertUpdate(e: javax.swing.event.DocumentEvent) = changed()
      override fun removeUpdate(e: javax.swing.event.DocumentEvent) = changed()
      override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
    })
    area.rows = 1
  }

  var text: String
    get() = area.text
    set(value) {
      if (area.text != value) area.text = value
    }

  /**
   * This only sets the visible rows here, and Enter still adds a line, unlike the platform's
   * one-line editor.
   */
  var isOneLineMode: Boolean = true
    set(value) {
      field = value
      area.rows = if (value) 1 else 12
    }

  override fun setFont(font: Font?) {
    super.setFont(font)
    @Suppress("SENSELESS_COMPARISON") if (area != null) area.font = font
  }

  fun addDocumentListener(listener: DocumentListener) {
    listeners += listener
  }

  fun removeDocumentListener(listener: DocumentListener) {
    listeners -= listener
  }

  /** The editor of this field, made when the field is first shown; its settings then apply to the text. */
  protected open fun createEditor(): EditorEx = FieldEditor()

  /**
   * The editor is made once and kept when the field is hidden, so its settings are read only at
   * first show; the platform's field releases its editor when removed and makes a new one when
   * shown again.
   */
  override fun addNotify() {
    super.addNotify()
    if (editor == null) {
      val created = createEditor()
      editor = created
      area.lineWrap = created.settings.isUseSoftWraps
      area.wrapStyleWord = created.settings.isUseSoftWraps
      scrollPane.setRowHeaderView(if (created.settings.isLineNumbersShown) LineNumbers(area) else null)
    }
  }

  /**
   * Swing's setText removes and then inserts, so replacing the text fires two events here, where
   * the platform's field reports one change.
   */
  private fun changed() {
    val event = DocumentEvent(document, 0, "", area.text)
    listeners.forEach { it.documentChanged(event) }
  }

  private inner class FieldEditor : EditorEx {
    override val project: Project? get() = this@EditorTextField.project
    override val document: Document get() = this@EditorTextField.document
    override val component: JComponent get() = this@EditorTextField
    override val settings = EditorSettings()
    override val caretModel = CaretModel(this)
    override val selectionModel = SelectionModel(this)
    override val virtualFile: VirtualFile? get() = null

    override var isVerticalScrollbarVisible: Boolean
      get() = scrollPane.verticalScrollBarPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
      set(value) {
        scrollPane.verticalScrollBarPolicy =
          if (value) ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS else ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
      }

    override var isHorizontalScrollbarVisible: Boolean
      get() = scrollPane.horizontalScrollBarPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
      set(value) {
        scrollPane.horizontalScrollBarPolicy =
          if (value) ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS else ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
      }
  }

  /** The line numbers beside the text. */
  private class LineNumbers(private val area: JTextArea) : JTextArea() {
    init {
      isEditable = false
      font = area.font
      background = java.awt.Color(0xF0, 0xF0, 0xF0)
      update()
      area.document.addDocumentListener(object : javax.swing.event.DocumentListener {
        override fun insertUpdate(e: javax.swing.event.DocumentEvent) = update()
        override fun removeUpdate(e: javax.swing.event.DocumentEvent) = update()
        override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
      })
    }

    private fun update() {
      text = (1..area.lineCount).joinToString("\n") { "$it " }
    }
  }

  companion object {
    /** Whether [editor] is the editor of a text field (not of a file). */
    @JvmStatic fun managesEditor(editor: com.intellij.openapi.editor.Editor): Boolean = editor is FieldEditor
  }
}
