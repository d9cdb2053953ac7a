// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiNamedElement: an element with a name (a class, a function ...).
package com.intellij.psi

interface PsiNamedElement : PsiElement {
  val name: String?
}
