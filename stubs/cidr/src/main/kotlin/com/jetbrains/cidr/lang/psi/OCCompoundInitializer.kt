// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCCompoundInitializer: a braced initializer, e.g. one
// JNINativeMethod entry `{"name", "()V", fn}`.
package com.jetbrains.cidr.lang.psi

interface OCCompoundInitializer : OCElement {
  /** The entries between the braces. */
  val initializers: List<OCElement>

  /** The entries that are expressions, in order. */
  val initializerExpressions: List<OCExpression>
}
