// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCDeclarator: the declared name of a declaration, with its type.
package com.jetbrains.cidr.lang.psi

import com.intellij.psi.PsiNamedElement
import com.jetbrains.cidr.lang.types.OCType

interface OCDeclarator : OCElement, PsiNamedElement {
  /** The declared type, typedefs resolved. */
  val resolvedType: OCType?

  /** The initializer after `=`, if any. */
  val initializer: OCExpression?
    get() = null
}
