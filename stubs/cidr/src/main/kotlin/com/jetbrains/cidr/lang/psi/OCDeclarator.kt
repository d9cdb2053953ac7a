// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCDeclarator: the declared name of a declaration, with its type.
package com.jetbrains.cidr.lang.psi


import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.jetbrains.cidr.lang.types.OCType

interface OCDeclarator : OCElement, PsiNamedElement {
  /** The declared name (empty for an unnamed parameter). */
  override val name: String

  /** The declaration around the declarator (a declarator always stands in one). */
  override val parent: PsiElement

  /** The declared type, typedefs resolved. */
  val resolvedType: OCType?

  /** The declared type. */
  val type: OCType?
    get() = resolvedType

  /** The initializer after `=`, if any. */
  val initializer: OCExpression?
    get() = null
}
