// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtValueArgument: an argument of a call or annotation.
package org.jetbrains.kotlin.psi

interface KtValueArgument : KtElement {
  val argumentExpression: KtExpression?
}
