// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCFunctionDeclaration: a C/C++ function declaration or definition.
package com.jetbrains.cidr.lang.psi

import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement

interface OCFunctionDeclaration : OCElement, PsiNamedElement, PsiNameIdentifierOwner {
  /** The declarator naming the function; the function's symbol locates its definition there. */
  val declarator: OCDeclarator?
}
