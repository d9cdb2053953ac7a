// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.CompletionParameters: where completion was
// asked for: the element at the caret in the file's PSI and the editor.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class CompletionParameters(
  /** The element at the caret (this host completes in the file itself, so it is [originalPosition]'s). */
  val position: PsiElement,
  val originalPosition: PsiElement?,
  val originalFile: PsiFile,
  val offset: Int,
  val editor: Editor,
)
