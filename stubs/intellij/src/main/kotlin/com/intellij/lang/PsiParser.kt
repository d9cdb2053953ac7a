// Stand-in for the IntelliJ Platform's com.intellij.lang.PsiParser: builds a file's tree from a [PsiBuilder].
package com.intellij.lang

import com.intellij.psi.tree.IElementType

fun interface PsiParser {
  fun parse(root: IElementType, builder: PsiBuilder): ASTNode
}
