// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCExpression: a C/C++ expression.
package com.jetbrains.cidr.lang.psi

import com.jetbrains.cidr.lang.types.OCType

interface OCExpression : OCElement {
  /** The expression's type, typedefs resolved (the written typedef is its [OCType.aliasName]). */
  val resolvedType: OCType
}
