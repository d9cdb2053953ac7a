// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.CaretModel: where an editor's caret stands.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import java.util.concurrent.CopyOnWriteArrayList

class CaretModel(private val editor: Editor) {
  private val listeners = CopyOnWriteArrayList<CaretListener>()

  /** Told of each move made through [moveToOffset] (the editor's view follows it). */
  internal var onMove: (Int) -> Unit = {}

  var offset: Int = 0
    private set

  val currentCaret: Caret = Caret(editor)

  val primaryCaret: Caret
    get() = currentCaret

  val allCarets: List<Caret>
    get() = listOf(currentCaret)

  fun moveToOffset(offset: Int) {
    update(offset.coerceIn(0, editor.document.textLength))
    onMove(this.offset)
  }

  fun addCaretListener(listener: CaretListener) {
    listeners += listener
  }

  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
    listeners += listener
    com.intellij.openapi.util.Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun removeCaretListener(listener: CaretListener) {
    listeners -= listener
  }

  /** Takes the view's caret position and tells the listeners. */
  internal fun update(newOffset: Int) {
    if (newOffset == offset) return
    offset = newOffset
    val event = CaretEvent(editor, currentCaret)
    listeners.forEach { it.caretPositionChanged(event) }
  }
}
