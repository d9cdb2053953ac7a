// Stand-in for the IntelliJ Platform's com.intellij.refactoring.extractMethod.newImpl.ExtractMethodHelper: adds an element
// after another in the other's parent.
package com.intellij.refactoring.extractMethod.newImpl

import com.intellij.psi.PsiElement

object ExtractMethodHelper {
  @JvmStatic
  fun <T : PsiElement> addSiblingAfter(anchor: PsiElement, element: T): T {
    @Suppress("UNCHECKED_CAST")
    return (anchor.parent ?: throw IllegalArgumentException("$anchor has no parent")).addAfter(element, anchor) as T
  }
}
