// Stand-in for the IntelliJ Platform's com.intellij.lang.ASTNode: a node of a file's syntax tree, over a range of its text.
package com.intellij.lang

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

interface ASTNode {
  val elementType: IElementType

  val startOffset: Int

  val textLength: Int

  val text: String

  fun getChildren(filter: com.intellij.psi.tree.TokenSet?): Array<ASTNode>

  val treeParent: ASTNode?

  /** The PSI made for this node. */
  val psi: PsiElement?
}
