package com.android.studio.ml.bot.action

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

/** The selection of an editor, as the editor actions send it. */
object CodeSelectionUtils {
  /** The selected range (empty at the caret when nothing is selected). */
  fun getSelectionRange(editor: Editor): TextRange =
    if (editor.selectionModel.hasSelection()) TextRange(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)
    else TextRange(editor.caretModel.offset, editor.caretModel.offset)

  /** The selected text, or null when nothing (or only blanks) is selected. */
  fun getSelectedTextOrNull(editor: Editor): String? = editor.selectionModel.selectedText?.takeIf { it.isNotBlank() }
}
