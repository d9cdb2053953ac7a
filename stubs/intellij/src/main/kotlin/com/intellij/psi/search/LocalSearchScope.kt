// Stand-in for the IntelliJ Platform's com.intellij.psi.search.LocalSearchScope: a search limited to some elements.
package com.intellij.psi.search

import com.intellij.psi.PsiElement

class LocalSearchScope(vararg elements: PsiElement) : SearchScope() {
  val scope: Array<PsiElement> = arrayOf(*elements)
}
