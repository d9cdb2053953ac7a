// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtBlockExpression: a block in braces (a function's body).
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiElement

interface KtBlockExpression : KtExpression {
  /** The closing brace. */
  val rBrace: PsiElement?
}
