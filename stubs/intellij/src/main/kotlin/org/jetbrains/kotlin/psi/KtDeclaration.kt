// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtDeclaration: a Kotlin declaration.
package org.jetbrains.kotlin.psi

interface KtDeclaration : KtExpression, KtAnnotated {
  val modifierList: KtModifierList?
}
