// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ScrollingModel: scrolls an editor's view.
package com.intellij.openapi.editor

import com.intellij.util.ui.UIUtil
import javax.swing.text.JTextComponent

class ScrollingModel(private val editor: Editor) {
  /** The part of the text that is in view, in the text component's coordinates. */
  val visibleArea: java.awt.Rectangle
    get() = editor.contentComponent.visibleRect

  /** Tells [listener] when the view scrolls or resizes, until [parentDisposable] is disposed. */
  fun addVisibleAreaListener(listener: com.intellij.openapi.editor.event.VisibleAreaListener, parentDisposable: com.intellij.openapi.Disposable) {
    val viewport = (editor.component as? javax.swing.JScrollPane)?.viewport ?: return
    val change = javax.swing.event.ChangeListener { listener.visibleAreaChanged(com.intellij.openapi.editor.event.VisibleAreaEvent(editor)) }
    viewport.addChangeListener(change)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { viewport.removeChangeListener(change) }
  }

  /** Brings [position] into view (in the middle of the view for [ScrollType.CENTER]). */
  fun scrollTo(position: LogicalPosition, scrollType: ScrollType) {
    val text = editor.contentComponent as? JTextComponent ?: return
    val place = text.modelToView2D(editor.document.getLineStartOffset(position.line) + position.column)?.bounds ?: return
    if (scrollType == ScrollType.CENTER) place.grow(0, ((text.visibleRect.height - place.height) / 2).coerceAtLeast(0))
    text.scrollRectToVisible(place)
  }

  /** Brings the caret's place into view. */
  fun scrollToCaret(scrollType: ScrollType) {
    val text = editor.component as? JTextComponent ?: UIUtil.findComponentOfType(editor.component, JTextComponent::class.java) ?: return
    val offset = editor.caretModel.offset.coerceIn(0, text.document.length)
    text.modelToView2D(offset)?.bounds?.let { text.scrollRectToVisible(it) }
  }
}
