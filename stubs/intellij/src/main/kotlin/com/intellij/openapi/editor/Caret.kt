// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Caret: an editor's (single) caret and its selection.
package com.intellij.openapi.editor

/**
 * Every Caret here shares its editor's one caret, unlike IntelliJ's multi-caret editors.
 */
class Caret(val editor: Editor) {
  val offset: Int
    get() = editor.caretModel.offset

  val selectionStart: Int
    get() = editor.selectionModel.selectionStart

  val selectionEnd: Int
    get() = editor.selectionModel.selectionEnd

  val selectedText: String?
    get() = editor.selectionModel.selectedText

  fun hasSelection(): Boolean = editor.selectionModel.hasSelection()

  fun moveToOffset(offset: Int) = editor.caretModel.moveToOffset(offset)

  fun setSelection(startOffset: Int, endOffset: Int) = editor.selectionModel.setSelection(startOffset, endOffset)
}
