// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtDeclaration: a Kotlin declaration.
package org.jetbrains.kotlin.psi

interface KtDeclaration : KtExpression, KtAnnotated {
  val modifierList: KtModifierList?

  /** The declaration's KDoc, its first child when it has one. */
  val docComment: org.jetbrains.kotlin.kdoc.psi.api.KDoc?
    get() = firstChild as? org.jetbrains.kotlin.kdoc.psi.api.KDoc
}
