// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.SelectionModel: the selected range of an editor's
// text (empty when nothing is selected).
package com.intellij.openapi.editor

class SelectionModel(private val editor: Editor) {
  var selectionStart: Int = 0
    private set

  var selectionEnd: Int = 0
    private set

  /** Told of each change made through [setSelection] (the editor's view follows it). */
  internal var onChange: (Int, Int) -> Unit = { _, _ -> }

  fun hasSelection(): Boolean = selectionEnd > selectionStart

  val selectedText: String?
    get() = if (hasSelection()) editor.document.text.substring(selectionStart, selectionEnd) else null

  fun setSelection(startOffset: Int, endOffset: Int) {
    val length = editor.document.textLength
    selectionStart = minOf(startOffset, endOffset).coerceIn(0, length)
    selectionEnd = maxOf(startOffset, endOffset).coerceIn(0, length)
    onChange(selectionStart, selectionEnd)
  }

  fun removeSelection() = setSelection(editor.caretModel.offset, editor.caretModel.offset)

  /** Takes the view's selection without telling it back. */
  internal fun update(start: Int, end: Int) {
    selectionStart = start
    selectionEnd = end
  }
}
