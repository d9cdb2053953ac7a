// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCArgumentList: a call's parenthesised arguments.
package com.jetbrains.cidr.lang.psi

import com.intellij.psi.PsiElement

interface OCArgumentList : OCElement {
  val arguments: List<OCExpression>

  /** The closing parenthesis, if written. */
  val rightPar: PsiElement?
}
