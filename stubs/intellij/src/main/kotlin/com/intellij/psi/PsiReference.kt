// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiReference: a use of a name that resolves to its declaration.
package com.intellij.psi

interface PsiReference {
  val element: PsiElement

  fun resolve(): PsiElement?

  /** Whether this reference names [element]. */
  fun isReferenceTo(element: PsiElement): Boolean = resolve() == element
}
