// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiParameter: a parameter of a Java method.
package com.intellij.psi

interface PsiParameter : PsiNamedElement {
  override val name: String

  val type: PsiType
}
