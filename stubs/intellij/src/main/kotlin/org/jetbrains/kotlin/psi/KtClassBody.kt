// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtClassBody: a class's body in braces.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiElement

interface KtClassBody : KtElement {
  /** The closing brace. */
  val rBrace: PsiElement?
}
