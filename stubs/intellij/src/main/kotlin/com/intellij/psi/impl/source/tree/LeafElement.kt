// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.source.tree.LeafElement: a token of a syntax tree.
package com.intellij.psi.impl.source.tree

import com.intellij.psi.PsiElement

abstract class LeafElement : PsiElement {
  override val children: Array<PsiElement>
    get() = emptyArray()
}
