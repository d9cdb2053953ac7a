// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCFunctionDeclaration: a C/C++ function declaration or definition.
package com.jetbrains.cidr.lang.psi

import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.jetbrains.cidr.lang.types.OCType

interface OCFunctionDeclaration : OCElement, PsiNamedElement, PsiNameIdentifierOwner {
  /** The declarator naming the function; the function's symbol locates its definition there. */
  val declarator: OCDeclarator?

  /** The element of the written return type. */
  val returnTypeElement: OCElement?

  /** The return type as written. */
  val returnType: OCType

  /** The return type, typedefs resolved (here: as [returnType], with its written name as its alias). */
  val resolvedType: OCType
    get() = returnType

  val parameterList: OCParameterList?

  /** The parameters' declarators, in order (null when the function has no parameter list). */
  val parameters: List<OCDeclarator?>?
    get() = parameterList?.parameterDeclarations?.map { it.declarator }
}
