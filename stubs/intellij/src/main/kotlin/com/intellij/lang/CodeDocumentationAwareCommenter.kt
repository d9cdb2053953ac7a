// Stand-in for the IntelliJ Platform's com.intellij.lang.CodeDocumentationAwareCommenter: a commenter that also
// names the comment token types and the documentation comment form.
package com.intellij.lang

import com.intellij.psi.PsiComment
import com.intellij.psi.tree.IElementType

interface CodeDocumentationAwareCommenter : Commenter {
  fun getLineCommentTokenType(): IElementType?

  fun getBlockCommentTokenType(): IElementType?

  fun getDocumentationCommentTokenType(): IElementType?

  fun getDocumentationCommentPrefix(): String?

  fun getDocumentationCommentLinePrefix(): String?

  fun getDocumentationCommentSuffix(): String?

  fun isDocumentationComment(element: PsiComment?): Boolean
}
