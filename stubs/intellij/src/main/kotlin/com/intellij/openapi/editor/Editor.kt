// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Editor.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import javax.swing.JComponent

/** A text editor: the stand-in window shows one for each open file that no other file editor takes (see TextEditor). */
interface Editor : com.intellij.openapi.util.UserDataHolder {
  val project: Project?

  /** The text on show. */
  val document: Document

  /** The Swing component that shows the text. */
  val component: JComponent

  val settings: EditorSettings

  /** Where the caret stands. */
  val caretModel: CaretModel

  /** What is selected. */
  val selectionModel: SelectionModel

  /** Scrolls the view. */
  val scrollingModel: ScrollingModel
    get() = ScrollingModel(this)

  /** Whether the editor only shows its text (no editing). */
  val isViewer: Boolean
    get() = false

  /** The component that holds the text itself. */
  val contentComponent: JComponent
    get() = component

  /** The file whose text this is, if any. */
  val virtualFile: com.intellij.openapi.vfs.VirtualFile?
    get() = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document)

  /** Whether the editor was released. */
  val isDisposed: Boolean
    get() = false

  /** The colours and font of the text. */
  val colorsScheme: com.intellij.openapi.editor.colors.EditorColorsScheme
    get() = com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().globalScheme

  /** The folded ranges of the text. */
  val foldingModel: FoldingModel
    get() = synchronized(foldingModels) { foldingModels.getOrPut(this) { com.intellij.openapi.editor.ex.FoldingModelEx() } }

  /** The height of a line of text, in pixels. */
  val lineHeight: Int
    get() = contentComponent.getFontMetrics(contentComponent.font).height

  /** The text component that shows the text, when it is one. */
  private val textComponent: javax.swing.text.JTextComponent?
    get() = contentComponent as? javax.swing.text.JTextComponent

  /** The position shown at [p] of the content component. */
  fun xyToVisualPosition(p: java.awt.Point): VisualPosition {
    val text = textComponent ?: return VisualPosition(p.y / lineHeight.coerceAtLeast(1), 0)
    val offset = text.viewToModel2D(p).coerceIn(0, document.textLength)
    val line = document.getLineNumber(offset)
    return VisualPosition(line, offset - document.getLineStartOffset(line))
  }

  fun visualToLogicalPosition(position: VisualPosition): LogicalPosition = LogicalPosition(position.line, position.column)

  fun offsetToVisualPosition(offset: Int): VisualPosition {
    val line = document.getLineNumber(offset)
    return VisualPosition(line, offset - document.getLineStartOffset(line))
  }

  /** The top left of [position] in the content component. */
  fun logicalPositionToXY(position: LogicalPosition): java.awt.Point {
    val offset = (document.getLineStartOffset(position.line) + position.column).coerceIn(0, document.textLength)
    return textComponent?.modelToView2D(offset)?.bounds?.location ?: java.awt.Point(0, position.line * lineHeight)
  }

  fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val line = document.getLineNumber(offset)
    return LogicalPosition(line, offset - document.getLineStartOffset(line))
  }

  /** The top left of [offset]'s character in the content component. */
  fun offsetToXY(offset: Int): java.awt.Point = logicalPositionToXY(offsetToLogicalPosition(offset))

  fun visualPositionToXY(position: VisualPosition): java.awt.Point = logicalPositionToXY(LogicalPosition(position.line, position.column))

  /** Tells [listener] of the mouse's moves over the text until [parentDisposable] is disposed. */
  fun addEditorMouseMotionListener(listener: com.intellij.openapi.editor.event.EditorMouseMotionListener, parentDisposable: com.intellij.openapi.Disposable) {
    val editor = this
    val mouse = object : java.awt.event.MouseMotionAdapter() {
      override fun mouseMoved(e: java.awt.event.MouseEvent) = listener.mouseMoved(com.intellij.openapi.editor.event.EditorMouseEvent(editor, e))
    }
    contentComponent.addMouseMotionListener(mouse)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { contentComponent.removeMouseMotionListener(mouse) }
  }

  /** Tells [listener] when the mouse leaves the text, until [parentDisposable] is disposed. */
  fun addEditorMouseListener(listener: com.intellij.openapi.editor.event.EditorMouseListener, parentDisposable: com.intellij.openapi.Disposable) {
    val editor = this
    val mouse = object : java.awt.event.MouseAdapter() {
      override fun mouseExited(e: java.awt.event.MouseEvent) = listener.mouseExited(com.intellij.openapi.editor.event.EditorMouseEvent(editor, e))
    }
    contentComponent.addMouseListener(mouse)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { contentComponent.removeMouseListener(mouse) }
  }

  /** Values kept on the editor by key. */
  override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = synchronized(userData) { userData[this] }?.getUserData(key)

  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) =
    synchronized(userData) { userData.getOrPut(this) { com.intellij.openapi.util.UserDataHolderBase() } }.putUserData(key, value)
}

/** Each editor's folded ranges. */
private val foldingModels = java.util.WeakHashMap<Editor, FoldingModel>()

/** Each editor's user data (an editor is a plain interface here, so they are kept beside it). */
private val userData = java.util.WeakHashMap<Editor, com.intellij.openapi.util.UserDataHolderBase>()
