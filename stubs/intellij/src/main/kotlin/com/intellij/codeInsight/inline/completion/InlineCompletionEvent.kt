// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionEvent: what starts an
// inline completion: typing in an editor, or the user asking for one.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager

sealed interface InlineCompletionEvent {
  val editor: Editor

  /** A request at the editor's caret, in the editor's file; null for an editor without a project or file. */
  fun toRequest(): InlineCompletionRequest? {
    val project = editor.project ?: return null
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    val offset = editor.caretModel.offset
    return InlineCompletionRequest(this, file, editor, editor.document, offset, offset)
  }

  /** The user typed in [editor]. */
  class DocumentChange(override val editor: Editor) : InlineCompletionEvent

  /** The user asked for a completion in [editor]. */
  class DirectCall(override val editor: Editor) : InlineCompletionEvent
}
