// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiParameterList: the parameters of a Java method.
package com.intellij.psi

interface PsiParameterList : PsiElement {
  val parameters: Array<PsiParameter>

  val isEmpty: Boolean get() = parameters.isEmpty()
}
