// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiNameIdentifierOwner: a declaration with a name element.
package com.intellij.psi

interface PsiNameIdentifierOwner : PsiElement {
  val nameIdentifier: PsiElement?
}
