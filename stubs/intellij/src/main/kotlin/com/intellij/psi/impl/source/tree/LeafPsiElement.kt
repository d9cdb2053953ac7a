// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.source.tree.LeafPsiElement: a token of a syntax tree.
package com.intellij.psi.impl.source.tree

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

interface LeafPsiElement : PsiElement {
  val elementType: IElementType

  override val children: Array<PsiElement>
    get() = emptyArray()
}
