// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.actionSystem.EditorActionHandler: what an editor
// action does for the caret of the editor it runs in.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

abstract class EditorActionHandler {
  protected open fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean = true

  /** Whether the action can run in [editor] (at its caret when [caret] is null). */
  fun isEnabled(editor: Editor, caret: Caret?, dataContext: DataContext?): Boolean =
    isEnabledForCaret(editor, caret ?: editor.caretModel.currentCaret, dataContext)

  protected open fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {}

  fun execute(editor: Editor, caret: Caret?, dataContext: DataContext?) = doExecute(editor, caret, dataContext)
}
