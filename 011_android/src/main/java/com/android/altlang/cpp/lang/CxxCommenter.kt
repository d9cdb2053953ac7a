package com.android.altlang.cpp.lang

import com.android.altlang.cpp.lexer.CxxTokenTypes
import com.intellij.lang.CodeDocumentationAwareCommenter
import com.intellij.psi.PsiComment
import com.intellij.psi.tree.IElementType

/**
 * `//`, `/* … */` comments for C/C++ files.
 */
class CxxCommenter : CodeDocumentationAwareCommenter {

  override fun getLineCommentPrefix(): String = "//"

  override fun getBlockCommentPrefix(): String = "/*"

  override fun getBlockCommentSuffix(): String = "*/"

  /**
   * With both commented-block forms null, no substitute text is defined for block comments found
   * inside a region being block-commented.
   */
  override fun getCommentedBlockCommentPrefix(): String? = null

  override fun getCommentedBlockCommentSuffix(): String? = null

  override fun getLineCommentTokenType(): IElementType = CxxTokenTypes.LINE_COMMENT

  override fun getBlockCommentTokenType(): IElementType = CxxTokenTypes.BLOCK_COMMENT

  /**
   * Documentation comments are not told apart: no doc token type or delimiters exist, and every
   * comment reports false.
   */
  override fun getDocumentationCommentTokenType(): IElementType? = null

  override fun getDocumentationCommentPrefix(): String? = null

  override fun getDocumentationCommentLinePrefix(): String? = null

  override fun getDocumentationCommentSuffix(): String? = null

  override fun isDocumentationComment(element: PsiComment?): Boolean = false
}
