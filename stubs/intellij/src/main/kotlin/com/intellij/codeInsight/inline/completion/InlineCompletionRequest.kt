// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionRequest: what a
// provider is asked to complete: the editor, its file and document, and the caret's offsets.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

class InlineCompletionRequest(
  val event: InlineCompletionEvent,
  val file: PsiFile,
  val editor: Editor,
  val document: Document,
  val startOffset: Int,
  val endOffset: Int,
)
