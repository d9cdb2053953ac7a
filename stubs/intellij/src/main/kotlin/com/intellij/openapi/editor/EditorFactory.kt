// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorFactory: editors as plain Swing text areas
// (monospaced, with a gutter: line numbers when the settings ask for them, and line markers); typing changes the document.
// A file whose language registers a syntax highlighter shows its tokens coloured by the highlighter's keys.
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
        // The editor actions' keyboard shortcuts (a Tab that runs one types no tab).
        addKeyListener(object : java.awt.event.KeyAdapter() {
          private var swallowTab = false
          override fun keyPressed(e: java.awt.event.KeyEvent) {
            // Alt+Enter lists the intention actions available at the caret.
            if (e.keyCode == java.awt.event.KeyEvent.VK_ENTER && e.modifiersEx == java.awt.event.InputEvent.ALT_DOWN_MASK && project != null) {
              if (com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler.invoke(project, this@TextAreaEditor)) e.consume()
              return
            }
            if (com.intellij.openapi.actionSystem.ActionManager.getInstance().performEditorShortcut(this@TextAreaEditor, e)) {
              swallowTab = e.keyCode == java.awt.event.KeyEvent.VK_TAB
            }
          }
          override fun keyTyped(e: java.awt.event.KeyEvent) {
            if (swallowTab && e.keyChar == '\t') { swallowTab = false; e.consume() }
          }
        })
        com.intellij.codeInsight.inline.completion.InlineCompletion.install(this@TextAreaEditor, this)
        this@TextAreaEditor.highlighter?.let { setUI(HighlightingTextAreaUI(it)) }
        selectionModel.onChange = { start, end -> select(start, end) }
        transferHandler = com.intellij.codeInsight.editorActions.EditorCopyPasteHandler(this@TextAreaEditor, this)
      }
    }

    /** The syntax highlighter of the document's file's language, when one is registered. */
    private val highlighter: com.intellij.openapi.fileTypes.SyntaxHighlighter? by lazy {
      com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document)?.let { file ->
        runCatching { com.intellij.openapi.fileTypes.SyntaxHighlighterFactory.getSyntaxHighlighter(file.fileType, project, file) }.getOrNull()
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

    /** The text area: positions, the visible area and component inlays are in its coordinates. */
    override val contentComponent: JComponent get() = area
  }

  /** A text area's look that draws each token in the colour of its highlighter's keys (keywords, strings, numbers,
   *  comments, directives; other text in the area's own colour). */
  private class HighlightingTextAreaUI(private val highlighter: com.intellij.openapi.fileTypes.SyntaxHighlighter) :
    javax.swing.plaf.basic.BasicTextAreaUI() {
    private var lexed: Pair<String, List<Triple<Int, Int, java.awt.Color>>>? = null

    /** The coloured tokens of [text], lexed once per text. */
    private fun tokens(text: String): List<Triple<Int, Int, java.awt.Color>> = lexed?.takeIf { it.first == text }?.second
      ?: buildList {
        val lexer = highlighter.highlightingLexer
        lexer.start(text)
        while (true) {
          val type = lexer.tokenType ?: break
          highlighter.getTokenHighlights(type).firstNotNullOfOrNull { colour(it) }?.let { add(Triple(lexer.tokenStart, lexer.tokenEnd, it)) }
          lexer.advance()
        }
      }.also { lexed = text to it }

    private fun colour(key: com.intellij.openapi.editor.colors.TextAttributesKey): java.awt.Color? =
      generateSequence(key) { it.fallbackAttributeKey }.firstNotNullOfOrNull { COLOURS[it.externalName] }

    override fun create(elem: javax.swing.text.Element): javax.swing.text.View = object : javax.swing.text.PlainView(elem) {
      override fun drawUnselectedText(g: java.awt.Graphics2D, x: Float, y: Float, p0: Int, p1: Int): Float {
        var at = p0
        var nextX = x
        for ((start, end, colour) in tokens(document.getText(0, document.length))) {
          if (end <= at) continue
          if (start >= p1) break
          if (start > at) nextX = draw(g, nextX, y, at, start, null).also { at = start }
          nextX = draw(g, nextX, y, at, minOf(end, p1), colour)
          at = minOf(end, p1)
        }
        return if (at < p1) draw(g, nextX, y, at, p1, null) else nextX
      }

      /** Draws the text from [p0] to [p1] in [colour], or in the area's own colour. */
      private fun draw(g: java.awt.Graphics2D, x: Float, y: Float, p0: Int, p1: Int, colour: java.awt.Color?): Float {
        val area = container as javax.swing.text.JTextComponent
        g.color = colour ?: if (area.isEnabled) area.foreground else area.disabledTextColor
        val segment = javax.swing.text.Segment()
        document.getText(p0, p1 - p0, segment)
        return javax.swing.text.Utilities.drawTabbedText(segment, x, y, g, this, p0)
      }
    }

    companion object {
      private val COLOURS = mapOf(
        "DEFAULT_KEYWORD" to java.awt.Color(0, 0, 170),
        "DEFAULT_STRING" to java.awt.Color(0, 120, 0),
        "DEFAULT_NUMBER" to java.awt.Color(30, 80, 230),
        "DEFAULT_LINE_COMMENT" to java.awt.Color(128, 128, 128),
        "DEFAULT_BLOCK_COMMENT" to java.awt.Color(128, 128, 128),
        "DEFAULT_DOC_COMMENT" to java.awt.Color(128, 128, 128),
        "DEFAULT_METADATA" to java.awt.Color(150, 110, 0),
      )
    }
  }

  companion object {
    private val instance = EditorFactory()

    @JvmStatic fun getInstance(): EditorFactory = instance
  }
}
