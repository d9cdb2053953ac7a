// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiClass: a Java or Kotlin class as PSI.
package com.intellij.psi

interface PsiClass : PsiElement {
  val qualifiedName: String?

  /** A class always stands in a file. */
  override val containingFile: PsiFile

  companion object {
    @JvmField val EMPTY_ARRAY: Array<PsiClass> = emptyArray()
  }
}
