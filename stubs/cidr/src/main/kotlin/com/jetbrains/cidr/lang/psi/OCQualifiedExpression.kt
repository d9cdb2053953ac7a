// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCQualifiedExpression: a member access, e.g. `(*env)->FindClass`.
package com.jetbrains.cidr.lang.psi

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.parser.OCPunctuatorElementType

interface OCQualifiedExpression : OCExpression {
  /** The expression before `->` or `.`. */
  val qualifier: OCExpression

  /** `->` or `.`. */
  val qualifyingTokenKind: OCPunctuatorElementType

  /** The member's name element. */
  val identifyingElement: PsiElement?
}
