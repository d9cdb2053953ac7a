// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCParameterDeclaration: one parameter, e.g. `jint count`.
package com.jetbrains.cidr.lang.psi

interface OCParameterDeclaration : OCExpression {
  val declarator: OCDeclarator?
}
