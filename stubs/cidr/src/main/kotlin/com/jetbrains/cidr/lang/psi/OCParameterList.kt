// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCParameterList: a function's parenthesised parameters.
package com.jetbrains.cidr.lang.psi

interface OCParameterList : OCElement {
  val parameterDeclarations: List<OCParameterDeclaration>?
}
