// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtModifierList: the modifiers of a declaration.
package org.jetbrains.kotlin.psi

import org.jetbrains.kotlin.lexer.KtModifierKeywordToken

interface KtModifierList : KtElement {
  fun hasModifier(modifier: KtModifierKeywordToken): Boolean

  /** The keyword of [modifier] in the list; null when the list has none. */
  fun getModifier(modifier: KtModifierKeywordToken): com.intellij.psi.PsiElement?
}
