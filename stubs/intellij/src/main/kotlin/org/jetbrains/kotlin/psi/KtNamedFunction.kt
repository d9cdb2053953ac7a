// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtNamedFunction: a `fun` declaration.
package org.jetbrains.kotlin.psi

interface KtNamedFunction : KtFunction {
  /** A function always stands in a file or a class body. */
  override val parent: com.intellij.psi.PsiElement
}
