// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCCallExpression: a call, e.g. `(*env)->FindClass(env, "a/B")`.
package com.jetbrains.cidr.lang.psi

interface OCCallExpression : OCExpression {
  val argumentList: OCArgumentList

  /** The arguments, in order. */
  val arguments: List<OCExpression>
    get() = argumentList.arguments
}
